/*
 * Shows the login layout on the app's shared background and closes itself once a login broadcast
 * arrives. The create event registers a receiver for the success action and the other login
 * action, and the destroy event unregisters it; on either action the receiver re-requests user
 * detail and recent data through GlobalData's shared objects, then finishes.
 */
package tv.galsania.edu.art.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import roboguice.context.event.OnCreateEvent;
import roboguice.context.event.OnDestroyEvent;
import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.app.EduApplication;
import tv.galsania.edu.art.struct.impl.StructRecent;
import tv.galsania.edu.art.struct.impl.StructUserDetail;
import tv.galsania.edu.art.util.GlobalData;

@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseActivity {

    @InjectView(R.id.bg)
    View mBg;

    StructUserDetail mStructUserDetail = GlobalData.getInstance().getUserDetail();
    StructRecent mStructRecent = GlobalData.getInstance().getStructRecent();


    private void onCreateEvent(@Observes OnCreateEvent onCreate) {

        // The cast requires the application object to be an EduApplication, which supplies the
        // common background drawable.
        mBg.setBackgroundDrawable(((EduApplication) getApplicationContext()).getBackgroundDrawable());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tv.galsania.edu.art.LOGIN_SUCCESS");
        intentFilter.addAction("tv.galsania.edu.art.LOGIN_WEIXIN");
        registerReceiver(mReceiverLogin, intentFilter);
    }

    private void onDestroyEvent(@Observes OnDestroyEvent onDestroy) {
        unregisterReceiver(mReceiverLogin);
    }

    private BroadcastReceiver mReceiverLogin = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equals("tv.galsania.edu.art.LOGIN_SUCCESS")) {
                mStructUserDetail.request();
                mStructRecent.request();
                // The requests start before finish, and the requested objects are held by
                // GlobalData rather than by this activity.
                finish();
            } else if(intent.getAction().equals("tv.galsania.edu.art.LOGIN_WEIXIN")) {
                mStructUserDetail.request();
                mStructRecent.request();
                finish();
            }
        }
    };
}
