/*
 * Interface through which a products request's response comes back, together with the request that
 * produced it.
 */
package com.jalroria.aios.sdk.storekit;

//商品信息请求结果回调
public interface TFProductsRequestResultInterface {
    void DidReceiveResponse(TFProductsRequest request, TFProductsResponse response);
}
