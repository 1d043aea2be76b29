/*
 * Operators that Myobserver.update switches on to pick a callback.
 */
package com.jalroria.aios.sdk.storekit;

public enum TFPaymentQueueOperator
{
    update,
    remove,
    resotre
    
}
