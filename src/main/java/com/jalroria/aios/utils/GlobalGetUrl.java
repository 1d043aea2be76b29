package com.jalroria.aios.utils;

/**
 * The store server's endpoints. The base address comes from the system property "aios.base.url"
 * (ending in "/"); unset, it is "" and every address is a bare path that no request can reach.
 */
public class GlobalGetUrl {
    /**
     * Read once when the class loads; setting the property afterwards changes no address.
     */
    private static final String BASE = System.getProperty("aios.base.url", "");

    /**
     * Plain concatenation, so BASE needs its trailing "/". Without it, ".../api" would fuse with
     * the path into ".../apibox/login".
     */
    public static String uri_box_login = BASE + "box/login";
    public static String uri_findHistory = BASE + "findHistory";
    public static String uri_goods_getGoodsInfo = BASE + "goods/getGoodsInfo";
    public static String uri_goods_getOid = BASE + "goods/getOid";
    public static String uri_getGoodsPayInfo = BASE + "getGoodsPayInfo";
    public static String uri_notifyFinish = BASE + "notifyFinish";
    public static String uri_goods_queryRent = BASE + "goods/queryRent";
}
