/*
 * Application entry point that sets up global state when the process starts. It initialises Config
 * and the DataStore singleton, the image loader and statistics defaults, then stores the build's
 * channel, version and device MAC in DataStore for other code to read. The channel is written
 * twice: first from manifest meta-data, then from the PackerNg market value. Xiaomi statistics
 * start only for Xiaomi channel builds.
 */
package tv.galsania.edu.art.app;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.mcxiaoke.packer.helper.PackerNg;
import com.umeng.commonsdk.utils.UMUtils;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import roboguice.RoboGuice;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.base.StructStatusBase;
import tv.galsania.edu.art.umeng.StatisticHelper;
import tv.galsania.edu.art.util.ChannelHelper;
import tv.galsania.edu.art.util.Config;
import tv.galsania.edu.art.util.DataStore;
import tv.galsania.edu.art.util.ImageHelper;
import tv.galsania.edu.art.util.WifiHelper;

public class EduApplication extends Application {

    /**
     * Loaded once in onCreate from R.drawable.bg and returned by getBackgroundDrawable, so all
     * callers share one Drawable instance.
     */
    private Drawable mBackgroundDrawable;
    private DataStore mDataStore;

    static {
        // Runs once at class load, ahead of onCreate and any other instance code.
        RoboGuice.setUseAnnotationDatabases(false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Config goes first and the DataStore singleton second, because the later steps read and
        // write DataStore.getInstance().
        Config.init(this);
        initDataStore();
        ImageHelper.initImageLoader(this);
        StatisticHelper.onDefaultSet();
        mBackgroundDrawable = getResources().getDrawable(R.drawable.bg);
        // Overwrites the channel that initDataStore read from UMENG_CHANNEL meta-data; Umeng
        // receives this PackerNg value on the next line.
        DataStore.getInstance().setChannelString(PackerNg.getMarket(this));
        UMUtils.setChannel(this, DataStore.getInstance().getChannelString());
        StructStatusBase.setRequestFailReason(getString(R.string.error_network));
        // Xiaomi statistics start only when ChannelHelper reports the Xiaomi channel.
        if (ChannelHelper.isXiaomi()) {
            MiStatInterface.initialize(this, "YOUR_XIAOMI_APP_ID", "YOUR_XIAOMI_APP_KEY", "xiaomi");
            MiStatInterface.setUploadPolicy(0, 0L);
        }
    }

    public Drawable getBackgroundDrawable() {
        return mBackgroundDrawable;
    }

    private void initDataStore() {
        // mDataStore holds its own constructed DataStore, while every call below goes through
        // DataStore.getInstance().
        mDataStore = new DataStore(this);
        DataStore.init(this);
        // The MAC is looked up only when none is stored, so an existing value is never replaced
        // here.
        if (DataStore.getInstance().getMacString() == null) {
            DataStore.getInstance().setMacString(WifiHelper.getLocalMacAddressFromIp());
        }
        try {
            ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            String channel = appInfo.metaData.getString("UMENG_CHANNEL");
            String channel_code = appInfo.metaData.getString("CHANNEL_CODE");
            // Strips a single leading underscore, e.g. "_abc" becomes "abc"; null and empty values
            // pass through unchanged.
            if (channel != null && channel.length() > 0 && channel.charAt(0) == '_') {
                channel = channel .substring(1);
            }
            DataStore.getInstance().setVersionCode(getVersionCode());
            DataStore.getInstance().setChannelString(channel);
            DataStore.getInstance().setChannelCode(channel_code);

        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, no version or channel value is stored.
            e.printStackTrace();
        }
    }

    /**
     * Returns the package's versionCode, or 0 when the lookup throws.
     */
    private int getVersionCode() {
        PackageManager pm = getPackageManager();
        PackageInfo pi = null;
        int versionCode = 0;
        try {
            pi = pm.getPackageInfo(getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    public DataStore getDataStore() {
        return mDataStore;
    }
}
