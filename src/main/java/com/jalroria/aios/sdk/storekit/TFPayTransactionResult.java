package com.jalroria.aios.sdk.storekit;

/**
 * The server's record of one order; field names are the reply's JSON keys.
 */
public class TFPayTransactionResult {
    public long id;
    public String customer_name;
    public long customer;
    public String device_id;
    public String orderid;
    public long goods_id;
    public String status;
    public String receipt;
    /**
     * The rent times are kept as the whole numbers the reply sends.
     */
    public long rent_start_time;
    public long rent_end_time;
}
