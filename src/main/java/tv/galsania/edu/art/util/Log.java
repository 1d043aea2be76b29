package tv.galsania.edu.art.util;

/**
 * Drop-in for android.util.Log that prints only messages at or above Config.getLogLevel(), with
 * levels 1 (verbose), 2 (debug), 3 (info) and 5 (error). The default level 1 prints everything; a
 * level of 6 or more prints nothing.
 */
public final class Log {

    private static final int VERBOSE = 1;
    private static final int DEBUG = 2;
    private static final int INFO = 3;
    private static final int ERROR = 5;

    private Log() {
    }

    public static void v(String tag, String msg) {
        if (Config.getLogLevel() <= VERBOSE) {
            android.util.Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (Config.getLogLevel() <= DEBUG) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (Config.getLogLevel() <= INFO) {
            android.util.Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (Config.getLogLevel() <= ERROR) {
            android.util.Log.e(tag, msg);
        }
    }
}
