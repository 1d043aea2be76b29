package com.jalroria.aios.utils;

import android.util.Log;

/**
 * The store kit's log, written to android.util.Log.
 */
public class ThtfLog {

    /**
     * Tag and message go to logcat unchanged, at info or error level.
     */
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
