/*
 * Fragment-activity counterpart of BaseActivity that records only StatisticHelper sessions,
 * starting one on resume and ending it on pause, with no page or Xiaomi tracking. On the Yunguan
 * channel it forwards activity results to its own TopLoginUtil.
 */
package tv.galsania.edu.art.activity;

import android.content.Intent;

import roboguice.activity.RoboFragmentActivity;

import tv.galsania.edu.art.toppay.TopLoginUtil;
import tv.galsania.edu.art.umeng.StatisticHelper;
import tv.galsania.edu.art.util.ChannelHelper;

public class BaseFragmentActivity extends RoboFragmentActivity {
    public TopLoginUtil mTopLoginUtil = new TopLoginUtil();
    @Override
    protected void onResume() {
        super.onResume();
        StatisticHelper.onSessionStart(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatisticHelper.onSessionEnd(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (ChannelHelper.isYunguan()) {
            mTopLoginUtil.onActivityResult(requestCode, resultCode, data);
        }
    }
}
