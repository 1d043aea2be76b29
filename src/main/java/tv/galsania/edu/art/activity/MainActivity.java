/*
 * Keeps four tab radios and a four-page pager of lazily built fragments in step: focusing a tab
 * checks it, a check posts a page switch, and a swipe checks the matching tab. Creation binds the
 * countdown service, which becomes the timer of new home data, starts the HTTP server service and
 * listens for login broadcasts that re-request user and recent data; destruction undoes these,
 * stops any download and clears GlobalData. DownloadTask fetches an APK and opens the installer,
 * and back presses step toward the first tab and page before asking to quit.
 */
package tv.galsania.edu.art.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import roboguice.activity.event.OnResumeEvent;
import roboguice.context.event.OnCreateEvent;
import roboguice.context.event.OnDestroyEvent;
import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.app.EduApplication;
import tv.galsania.edu.art.dialog.DialogOpenVip;
import tv.galsania.edu.art.dialog.DialogOpenVipDangBei;
import tv.galsania.edu.art.dialog.DialogQuit;
import tv.galsania.edu.art.fragment.BaseFragment;
import tv.galsania.edu.art.fragment.TabAbout;
import tv.galsania.edu.art.fragment.TabHome;
import tv.galsania.edu.art.fragment.TabOther;
import tv.galsania.edu.art.fragment.TabPiano;
import tv.galsania.edu.art.service.CountDownService;
import tv.galsania.edu.art.service.HttpServer;
import tv.galsania.edu.art.struct.impl.StructHome;
import tv.galsania.edu.art.struct.impl.StructLogin;
import tv.galsania.edu.art.struct.impl.StructRecent;
import tv.galsania.edu.art.struct.impl.StructUserDetail;
import tv.galsania.edu.art.toppay.TopLoginUtil;
import tv.galsania.edu.art.update.UpdateChannel;
import tv.galsania.edu.art.update.UpdateManager;
import tv.galsania.edu.art.util.ChannelHelper;
import tv.galsania.edu.art.util.CommonUtil;
import tv.galsania.edu.art.util.DataStore;
import tv.galsania.edu.art.util.GlobalData;
import tv.galsania.edu.art.util.HttpUtil;
import tv.galsania.edu.art.util.Log;
import tv.galsania.edu.art.util.StorageUtils;
import tv.galsania.edu.art.widget.MyRadioButton;
import tv.galsania.edu.art.widget.MyRadioGroup;
import tv.galsania.edu.art.widget.MyViewPager;

@ContentView(R.layout.activity_main)
public class MainActivity extends BaseFragmentActivity implements View.OnFocusChangeListener, MyRadioGroup.OnCheckedChangeListener {

    /**
     * Static, so its only link back to the caller is the Context passed in; download() passes the
     * activity itself, which also starts the installer.
     */
    public static class DownloadTask extends AsyncTask<Void, Integer, String> {

        public boolean mIsDownloading;
        /**
         * Volatile because onDestroyEvent sets it on the main thread while the worker reads it;
         * checked after each read, it stops the copy within one 1024-byte chunk.
         */
        volatile boolean mStop;
        private final Context mContext;

        public DownloadTask(Context context) {
            mContext = context;
        }

        @Override
        protected String doInBackground(Void... params) {

            mIsDownloading = true;

            File dir = StorageUtils.getCacheDirectory(mContext, CommonUtil.getTempFolderName());

            String newFilename = "enjoyart.apk";
            // A fixed file name in the temp cache folder, deleted first so each download writes
            // into a fresh file.
            newFilename = dir.getAbsolutePath() + "/" + newFilename;

            File file = new File(newFilename);

            if (file.exists())
                file.delete();
            try {
                String urlString = CommonUtil.getDownloadArtUrl();
                // The address from getDownloadArtUrl is passed through HttpUtil.redirect, and that
                // result is what gets opened.
                urlString = HttpUtil.redirect(urlString);

                URL url = new URL(urlString);
                URLConnection con = url.openConnection();
                con.getContentLength();
                InputStream is = con.getInputStream();
                byte[] bs = new byte[1024];

                OutputStream os = new FileOutputStream(newFilename);
                int len;

                try {
                    // Ends at end of stream or when mStop is set; a stopped copy still returns its
                    // path, and onPostExecute checks mStop again before installing.
                    while ((len = is.read(bs)) != -1 && !mStop) {
                        os.write(bs, 0, len);
                    }
                } finally {
                    os.close();
                    is.close();
                }

            } catch (Exception e) {

                e.printStackTrace();
                // Any failure yields a null path, so no install happens but the end broadcast is
                // still sent.
                newFilename = null;
            }

            return newFilename;
        }

        @Override
        protected void onPostExecute(String filePath) {

            if (!mStop && filePath != null) {
                installApk(filePath);
            }

            mIsDownloading = false;
            // download() sends the same action when it starts a task, so receivers get it at both
            // ends of a download.
            Intent intent = new Intent("tv.galsania.edu.art.download_enjoyart");
            mContext.sendBroadcast(intent);
        }

        private void installApk(String apk) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.parse("file://" + apk), "application/vnd.android.package-archive");
            mContext.startActivity(intent);
        }
    }

    @InjectView(R.id.bg)
    View mBg;
    @InjectView(R.id.radio_discount)
    MyRadioButton mRadioDiscount;
    @InjectView(R.id.radio_piano)
    MyRadioButton mRadioPiano;
    @InjectView(R.id.radio_other)
    MyRadioButton mRadioOther;
    @InjectView(R.id.radio_about)
    MyRadioButton mRadioAbout;
    @InjectView(R.id.radio_about_open_vip)
    MyRadioButton mOpenVip;

    @InjectView(R.id.radios)
    MyRadioGroup mRadios;

    @InjectView(R.id.pages)
    MyViewPager mPages;

    @InjectView(R.id.open_vip)
    ImageView mOpenVip_bg;
    @InjectView(R.id.xiaomi)
    ImageView mXiaomi;

    StructRecent mStructRecent = GlobalData.getInstance().getStructRecent();

    StructUserDetail mStructUserDetail = GlobalData.getInstance().getUserDetail();

    /**
     * Position-to-fragment cache filled by the adapter; onBackPressed reads position 0 as TabHome.
     */
    public SparseArray<Fragment> mFragments = new SparseArray<>();

    private DialogOpenVip dialogOpenVip;
    private DialogOpenVipDangBei dialogOpenVipDangBei;

    /**
     * Null until the bound service connects and again after it disconnects, so getCountDownService
     * can return null.
     */
    private CountDownService mCountDownService;

    /**
     * Public handle on the current download; replaced only when absent or finished, and cancelled
     * in onDestroyEvent.
     */
    public DownloadTask mTask;

    private Handler handler = new Handler();

    private void onCreateEvent(@Observes OnCreateEvent onCreate) {

        mBg.setBackgroundDrawable(((EduApplication) getApplicationContext()).getBackgroundDrawable());

        Log.v("MainActivity", "onCreate" + DataStore.getInstance().getChannelString());

        if (ChannelHelper.isXiaomi())
            mXiaomi.setVisibility(View.VISIBLE);

        if (UpdateChannel.allowUpdate()) {
            new UpdateManager(this).passiveUpdate();
        }

        dialogOpenVip = new DialogOpenVip(this);

        Intent i = new Intent(this, CountDownService.class);
        // Binding is asynchronous: mCountDownService is set later in mServiceConnection, and
        // onDestroyEvent unbinds with the same connection.
        bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);

        // Started rather than bound, so it runs until onDestroyEvent stops it.
        startService(new Intent(this, HttpServer.class));

        // 监听登录广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tv.galsania.edu.art.LOGIN_SUCCESS");
        intentFilter.addAction("tv.galsania.edu.art.LOGIN_WEIXIN");
        // Paired with unregisterReceiver in onDestroyEvent.
        registerReceiver(mReceiverLogin, intentFilter);

        mRadioDiscount.setOnFocusChangeListener(this);
        mRadioPiano.setOnFocusChangeListener(this);
        mRadioOther.setOnFocusChangeListener(this);
        mRadioAbout.setOnFocusChangeListener(this);

        mRadios.setOnCheckedChangeListener(this);

        mOpenVip.setOnFocusChangeListener(this);

        mOpenVip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openVip();
            }
        });

        mOpenVip_bg.setImageResource(R.drawable.button_vip_anim);
        // The cast holds only if button_vip_anim is an animation drawable; it starts right away.
        AnimationDrawable anim = (AnimationDrawable) mOpenVip_bg.getDrawable();
        anim.start();

        // Initial focus goes through onFocusChange, which checks the first tab and so posts the
        // switch to page 0.
        mRadioDiscount.requestFocus();

        mPages.setEnableScrollPage(true);

        // With four pages and a limit of four, every page stays alive once built.
        mPages.setOffscreenPageLimit(4);

        mPages.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int position) {

                // Returns the cached fragment when present so each position keeps one instance; a
                // new one is cached only if createFragment returned non-null.
                Fragment fragment = mFragments.get(position);

                if (fragment == null) {

                    fragment = createFragment(position);
                    if (fragment != null)
                        mFragments.put(position, fragment);
                }

                return fragment;
            }

            @Override
            public int getCount() {

                return 4;
            }

            Fragment createFragment(int position) {

                BaseFragment fragment;

                switch (position) {

                    case 0:
                        fragment = new TabHome();
                        break;
                    case 1:
                        fragment = new TabPiano();
                        break;
                    case 2:
                        fragment = new TabOther();
                        break;
                    case 3:
                        fragment = new TabAbout();
                        break;
                    default:
                        fragment = null;
                        break;
                }

                return fragment;
            }
        });

        mPages.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int pos) {

                // Checking the radio fires onCheckedChanged, whose posted switch then targets the
                // page already shown.
                switch (pos) {
                    case 0:
                        mRadios.check(R.id.radio_discount);
                        break;
                    case 1:
                        mRadios.check(R.id.radio_piano);
                        break;
                    case 2:
                        mRadios.check(R.id.radio_other);
                        break;
                    case 3:
                        mRadios.check(R.id.radio_about);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void onDestroyEvent(@Observes OnDestroyEvent onDestroy) {

        mBg.setBackgroundDrawable(null);

        unbindService(mServiceConnection);
        stopService(new Intent(this, HttpServer.class));
        unregisterReceiver(mReceiverLogin);

        if (mTask != null) {
            // mStop is set before cancel so the copy loop ends at its next check.
            mTask.mStop = true;
            mTask.cancel(true);
            mTask = null;
        }
        GlobalData.getInstance().clearAllData();
    }

    public CountDownService getCountDownService() {
        return mCountDownService;
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Only a CountDownService.MyBinder is accepted; any other binder leaves
            // mCountDownService unchanged.
            if (service instanceof CountDownService.MyBinder) {
                mCountDownService = ((CountDownService.MyBinder) service).getService();

                StructHome structHome = GlobalData.getInstance().getStructHome();
                // The service becomes the home data's timer only when that data isNew at connect
                // time.
                if (structHome.isNew()) {
                    structHome.setTimer(mCountDownService);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mCountDownService = null;
        }
    };

    private BroadcastReceiver mReceiverLogin = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("tv.galsania.edu.art.LOGIN_SUCCESS")) {
                mStructUserDetail.request();
                mStructRecent.request();
            } else if (intent.getAction().equals("tv.galsania.edu.art.LOGIN_WEIXIN")) {
                mStructUserDetail.request();
                mStructRecent.request();
            }
        }
    };

    @Override
    public void onFocusChange(final View v, boolean hasFocus) {

        if (hasFocus) {

            // Focus alone selects a tab: the focused view's id is checked in the group.
            mRadios.check(v.getId());

            // Brief pulse: 150 ms up to 105% scale, then 150 ms back to normal, 300 ms in all.
            ViewCompat.animate(v).scaleX(1.05f).scaleY(1.05f).setDuration(150).withEndAction(new Runnable() {
                @Override
                public void run() {

                    ViewCompat.animate(v).scaleX(1f).scaleY(1f).setDuration(150).withEndAction(null).start();

                }
            }).start();

            // Focus landing on the VIP button opens the VIP flow just as a click does.
            if (v == mOpenVip) {

                if (hasFocus) {

                    openVip();
                }
            }
        }
    }

    void openVip() {

        // hasLogin may launch a login flow and return false, in which case no dialog appears until
        // openVip runs again.
        if (hasLogin()) {

            // This channel gets a new fragment dialog on each call; otherwise the single dialog
            // from onCreateEvent is reused, and isShowing keeps focus and click from showing it
            // twice.
            if (ChannelHelper.isDangbei()) {
                dialogOpenVipDangBei = new DialogOpenVipDangBei();
                dialogOpenVipDangBei.show(getSupportFragmentManager(), "");
            } else if (!dialogOpenVip.isShowing()) {
                dialogOpenVip.show();
            }
        }
    }

    private boolean hasLogin() {

        boolean hasLogin = false;

        // A fresh StructLogin per call decides via needLogin whether a login is required.
        StructLogin structLogin = new StructLogin();
        boolean needLogin = structLogin.needLogin();

        if (needLogin) {

            // One channel logs in through TopLoginUtil with its result ignored, the rest open
            // LoginActivity; both paths return false.
            if (ChannelHelper.isYunguan()) {

                mTopLoginUtil.login(MainActivity.this, new TopLoginUtil.TopLoginListener() {

                    @Override
                    public void onResult(boolean isLogin) {

                    }
                });

            } else {

                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
            }

        } else {

            hasLogin = true;
        }

        return hasLogin;
    }

    @Override
    public void onCheckedChanged(MyRadioGroup group, int checkedId) {

        // Removing before posting folds several quick checks into one page switch that reads the
        // latest checked id.
        mPages.removeCallbacks(mShowCheckedPage);
        mPages.post(mShowCheckedPage);
    }

    private Runnable mShowCheckedPage = new Runnable() {

        @Override
        public void run() {
            // The page index is the checked radio's child position, so layout order must match
            // page order: the third child maps to page 2.
            int current = mRadios.indexOfChild(mRadios.findViewById(mRadios.getCheckedRadioButtonId()));
            mPages.setCurrentItem(current);
        }
    };

    private void onResumeEvent(@Observes OnResumeEvent onResume) {

        if (mStructRecent.isReturned())
            mStructRecent.request();

    }

    @Override
    public void onBackPressed() {

        // Back does nothing unless TabHome at position 0 exists and has its scroll layout; the
        // cast assumes position 0 holds TabHome.
        TabHome tabHome = mFragments.size() > 0 ? (TabHome) mFragments.get(0) : null;

        if (tabHome != null && tabHome.mScrollLayout != null) {
            // From another tab, home scrolls to page 0 and the first tab takes focus, which
            // switches back to it; on home but scrolled, scroll to page 0 and focus its first
            // child; otherwise ask to quit.
            if (mPages.getCurrentItem() != 0) {
                tabHome.mScrollLayout.switchToPage(0);
                mRadioDiscount.requestFocus();
            } else if (tabHome.mScrollLayout.currentPage() != 0) {

                tabHome.mScrollLayout.scrollToPage(0);

                if (tabHome.mScrollLayout.getChildCount() > 0) {
                    tabHome.mScrollLayout.getChildAt(0).requestFocus();
                } else {
                    mRadioDiscount.requestFocus();
                }
            } else {

                DialogQuit quit = new DialogQuit(this);
                quit.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {

                        DialogQuit dialogQuit = (DialogQuit) dialog;

                        boolean result = dialogQuit.getResult();

                        // Only a positive result from the quit dialog closes the activity.
                        if (result) {
                            finish();
                        }
                    }
                });

                quit.show();
            }
        }
    }

    public void download() {

        // A new task starts only when none exists or the last one finished; a pending or running
        // one is left alone and no broadcast is sent.
        if (mTask == null || mTask.getStatus() == AsyncTask.Status.FINISHED) {
            mTask = new DownloadTask(this);
            mTask.execute();

            Intent intent = new Intent("tv.galsania.edu.art.download_enjoyart");
            sendBroadcast(intent);
        }
    }


}
