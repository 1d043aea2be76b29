// Stand-in for the Xiaomi statistics SDK's com.xiaomi.mistatistic.sdk.MiStatInterface (not served by
// any registry). It sends nothing: the pages recorded are kept in memory.
package com.xiaomi.mistatistic.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MiStatInterface {
    private static final List<String> sRecordedPages = new ArrayList<String>();
    private static String sCurrentPage;

    public static void initialize(Context context, String appId, String appKey, String channel) {
    }

    public static void setUploadPolicy(int policy, long interval) {
    }

    public static void recordPageStart(Context context, String pageName) {
        sCurrentPage = pageName;
    }

    /** Records the page started last, once it ends. */
    public static void recordPageEnd() {
        if (sCurrentPage != null) {
            sRecordedPages.add(sCurrentPage);
            sCurrentPage = null;
        }
    }

    /** For tests: the pages recorded so far, oldest first. */
    public static List<String> getRecordedPages() {
        return new ArrayList<String>(sRecordedPages);
    }
}
