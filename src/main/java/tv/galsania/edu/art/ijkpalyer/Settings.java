/*
 * Holds the application context, so an activity passed in is not kept alive, along with the app's
 * default SharedPreferences, which the constructor opens once.
 */
package tv.galsania.edu.art.ijkpalyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Player options kept in the app's default SharedPreferences.
 */
public class Settings {

    private Context mAppContext;
    private SharedPreferences mSharedPreferences;

    public Settings(Context context) {
        mAppContext = context.getApplicationContext();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
    }
}
