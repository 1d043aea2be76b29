/*
 * Result given to DidReceiveResponse: the products found and the requested ids left unmatched.
 */
package com.jalroria.aios.sdk.storekit;

import java.util.ArrayList;

public class TFProductsResponse {
  public ArrayList<TFProduct> tfProductList;
  public ArrayList<String> nonproductids;
}
