package com.jalroria.aios.sdk.storekit;

//商品信息请求结果回调
public interface TFProductsRequestResultInterface {
    void DidReciveResponse(TFProductsRequest request, TFProductsResponse response);
}
