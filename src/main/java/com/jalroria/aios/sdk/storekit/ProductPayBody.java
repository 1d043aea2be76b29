package com.jalroria.aios.sdk.storekit;

import com.google.gson.Gson;

/**
 * The JSON body of the pay-info request; keys are the field names.
 */
public class ProductPayBody {
    public String token;
    public String openID;
    public String client_key;
    public String app_package;
    /**
     * goods_id is written as a JSON number. Gson leaves out String fields that are null.
     */
    public int goods_id;
    public String order_id;

    public String toJson() {
        return new Gson().toJson(this);
    }
}
