/*
 * Reacts to account broadcasts that carry a status extra. On login it refreshes the global user
 * detail. On exit it requests a logout, drops the stored session id, resets the user detail and
 * records the logout in statistics. On a user-info modify it only consumes the broadcast. Each
 * handled case first removes the sticky broadcast so it is not delivered again.
 */
package tv.galsania.edu.art.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tv.galsania.edu.art.umeng.StatisticHelper;
import tv.galsania.edu.art.util.DataStore;
import tv.galsania.edu.art.util.GlobalData;
import tv.galsania.edu.art.util.Log;

public class TopAccountReceiver extends BroadcastReceiver {
    private final static String TAG = TopAccountReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.jalroria.AIOS.SSO.login_change_broad".equals(intent.getAction())
                && "login".equals(intent
                .getStringExtra("status"))) {

            Log.i(TAG, "login");
            // Removing the sticky copy keeps a receiver registered later from seeing this login
            // again and sending another user-detail request.
            context.removeStickyBroadcast(intent);
            GlobalData.getInstance().getUserDetail().request();
        } else if ("com.jalroria.AIOS.SSO.login_change_broad".equals(intent
                .getAction())
                && "exit"
                .equals(intent.getStringExtra("status"))) {

            Log.i(TAG, "exit");
            context.removeStickyBroadcast(intent);
            GlobalData.getInstance().getStructLogout().request();
            DataStore.getInstance().clearUserSessionId();
            GlobalData.getInstance().getUserDetail().reset();
            StatisticHelper.onLogout(context);
        } else if ("com.jalroria.AIOS.SSO.userinfo_change_broad".equals(intent
                .getAction())
                && "modify".equals(intent
                .getStringExtra("status"))) {
            Log.i(TAG, "modify");
            context.removeStickyBroadcast(intent);
        }
    }
}
