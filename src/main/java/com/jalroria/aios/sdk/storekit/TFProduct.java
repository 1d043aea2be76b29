/*
 * Plain holder for one product's details. GetTFProductsRequest's listener fills one from each
 * element of the server's product array through JsonImp.toObject.
 */
package com.jalroria.aios.sdk.storekit;

public class TFProduct {
  public String product_icon;
  public String product_desc;
  public String app_name;
  public String show_url;
  public String goods_name;
  public String goodstype;
  public int valid_num;
  public String consumetype;
  public String valid_unit;
  public String app_package;
  public long remove;
  public long price;
  public long app_id;
  public String owner_name;
  /**
   * Compared with the requested ids to find products the server did not return.
   */
  public int goods_id;
  public String status;
  public String owner;
  public long publish_time;
  public long create_time;

}
