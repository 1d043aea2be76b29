/*
 * Adds analytics and login hooks to each activity built on it. On resume it starts a page and a
 * session in StatisticHelper, and on pause it ends them in the same order. On the Xiaomi channel
 * it also records the page with MiStatInterface. Activity results reach the shared TopLoginUtil
 * only on the Yunguan channel.
 */
package tv.galsania.edu.art.activity;

import android.content.Intent;

import com.xiaomi.mistatistic.sdk.MiStatInterface;

import roboguice.activity.RoboActivity;

import tv.galsania.edu.art.toppay.TopLoginUtil;
import tv.galsania.edu.art.umeng.StatisticHelper;
import tv.galsania.edu.art.util.ChannelHelper;

public class BaseActivity extends RoboActivity {
    /**
     * One helper per activity instance, public so that callers reach the same object that
     * onActivityResult feeds.
     */
    public TopLoginUtil mTopLoginUtil = new TopLoginUtil();

    @Override
    protected void onResume() {
        super.onResume();
        StatisticHelper.onPageStart(this);
        StatisticHelper.onSessionStart(this);

        if (ChannelHelper.isXiaomi()) {
            MiStatInterface.recordPageStart(this, BaseActivity.class.getName());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatisticHelper.onPageEnd(this);
        StatisticHelper.onSessionEnd(this);

        if (ChannelHelper.isXiaomi()) {
            MiStatInterface.recordPageEnd();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (ChannelHelper.isYunguan()) {
            mTopLoginUtil.onActivityResult(requestCode, resultCode, data);
        }
    }
}
