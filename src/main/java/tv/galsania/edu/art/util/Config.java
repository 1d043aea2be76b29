/*
 * Holds four process-wide settings that init reads from Android resources; until init runs, the
 * getters return the defaults false, false, 1 and false.
 */
package tv.galsania.edu.art.util;

import android.content.Context;

import tv.galsania.edu.art.R;

public class Config {

    private static boolean isTestEnv = false;
    private static boolean isTestUmeng = false;
    private static int logLevel = 1;
    private static boolean use_cache = false;

    /**
     * Must run before CommonUtil is first loaded, because that class reads IsTestEnv() once, in
     * its static initializer.
     */
    public static void init(Context context) {
        isTestUmeng = context.getResources().getBoolean(R.bool.is_test_umeng);
        isTestEnv = context.getResources().getBoolean(R.bool.is_test_env);
        logLevel = context.getResources().getInteger(R.integer.log_level);
        use_cache = context.getResources().getBoolean(R.bool.use_cache);
    }

    public static Boolean IsTestEnv() {
        return isTestEnv;
    }

    public static boolean isTestUmeng() {
        return isTestUmeng;
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static boolean ifUseCache() {
        return use_cache;
    }
}
