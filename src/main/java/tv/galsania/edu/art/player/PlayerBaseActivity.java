/*
 * Base activity that hosts a FragmentPlayer in a container view and forwards keys, back presses,
 * clarity, URL and playlist calls to it. It gives no-op defaults for the hooks that subclasses
 * fill in. setPlayerContainer sizes the container, 16:9 in portrait or filling the window in
 * landscape, and creates the fragment, so the methods that use mFragmentPlayer need it called
 * first. On portrait-start screens a sensor listener turns the screen with the device, while
 * toggleScreenOrientation forces an orientation that holds until the device is turned to match it.
 * On destroy, the time the activity lived is reported to onPlayEnd in whole seconds.
 */
package tv.galsania.edu.art.player;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.List;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.activity.BaseFragmentActivity;
import tv.galsania.edu.art.struct.impl.StructExercise;

public class PlayerBaseActivity extends BaseFragmentActivity {
    private long mCurrentBackPressedTime;
    private static final String TAG = PlayerBaseActivity.class.getName();
    /**
     * Window, in milliseconds, for the second back press that leaves a fixed-landscape screen.
     */
    private static final long BACK_PRESSED_INTERVAL = 2000;
    /**
     * True when the screen was set up as fixed landscape rather than following the sensor.
     */
    private boolean mLandscape;
    private PlayerOrientationEventListener mOrientationEventListener;
    protected FragmentPlayer mFragmentPlayer;
    protected boolean mEnableShare = false;
    private View mTitleBar;
    private View mPlayerContainer;
    private int mContentId;
    private long mStartTime;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStartTime = System.currentTimeMillis();
    }

    protected void onDestroy() {
        long endTime = System.currentTimeMillis();
        // Truncates to whole seconds, so 95,400 ms gives 95.
        int duration = (int) ((endTime - mStartTime) / 1000);
        onPlayEnd(duration);
        // The sensor listener of a portrait-start screen stops with the screen.
        enableOrientationChange(false);
        super.onDestroy();
    }

    protected void onPlayEnd(int duration) {
    }

    void setPlayerContainer(int contentId) {
        setPlayerContainer(contentId, false);
    }

    protected void setPlayerContainer(int contentId, boolean landscape) {
        mPlayerContainer = findViewById(contentId);
        mContentId = contentId;
        mLandscape = landscape;
        // Only portrait-start screens follow the device sensor.
        if (!mLandscape) {
            enableOrientationChange(true);
        }
        if (mLandscape) {
            setPlayerLandscape();
        } else {
            setPlayerPortrait();
        }
        // Runs after the container is sized, and the fragment is created on the first call only.
        resetFragment();
    }

    void setTitlebar(View view) {
        mTitleBar = view;
    }

    void resetFragment() {
        if (mFragmentPlayer == null) {
            mFragmentPlayer = createFragmentPlayer();
            mFragmentPlayer.setEnableShare(mEnableShare);
            // commitAllowingStateLoss does not throw if the activity state is already saved, at
            // the risk of the add being lost on restore.
            getSupportFragmentManager().beginTransaction().add(mContentId, mFragmentPlayer).commitAllowingStateLoss();
        }
    }

    public boolean isSetLandscape() {
        return mLandscape;
    }

    public void enableOrientationChange(boolean enable) {
        if (enable) {
            if (mOrientationEventListener == null) {
                mOrientationEventListener = new PlayerOrientationEventListener(this);
            }
            mOrientationEventListener.enable();
        } else if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.v(TAG, "orientation landscape");
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Landscape adds the fullscreen flag and portrait clears it, then the container is
            // resized to match.
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(lp);
            setPlayerLandscape();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.v(TAG, "orientation portrait");
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(lp);
            setPlayerPortrait();
        }
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The fragment gets the key first, and only keys it does not handle reach the activity.
        if (mFragmentPlayer.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    class PlayerOrientationEventListener extends OrientationEventListener {

        /**
         * Orientation last requested, either by this listener or by a manual toggle.
         */
        private boolean mIsLand = false;
        /**
         * True while a manual toggle is pending, so the sensor does not undo it.
         */
        private boolean mClick = false;
        /**
         * A manual switch to landscape sets this false, just as a switch to portrait sets
         * mClickPort false, holding the forced orientation until the device matches it.
         */
        private boolean mClickLand = true;
        private boolean mClickPort = true;

        public PlayerOrientationEventListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // An angle of 0–30 or 330 and up counts as upright portrait, and 230–310 as landscape.
            // Other angles, and -1 for a flat device, change nothing.
            if (orientation >= 0 && orientation <= 30 || orientation >= 330) {
                if (mClick) {
                    // After a forced portrait, !mIsLand holds, so reaching this range clears the
                    // toggle. After a forced landscape both tests are false, so an upright device
                    // keeps landscape.
                    if (!mIsLand || mClickLand) {
                        mClickPort = true;
                        mClick = false;
                        mIsLand = false;
                    }
                } else {
                    // With no toggle pending, the screen follows the device back to portrait.
                    if (mIsLand) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        mIsLand = false;
                        mClick = false;
                    }
                }
            } else if (orientation >= 230 && orientation <= 310) {
                if (mClick) {
                    // Mirrors the portrait case: a forced portrait has mIsLand and mClickPort
                    // false, so turning the device sideways keeps portrait.
                    if (mIsLand || mClickPort) {
                        mClickLand = true;
                        mClick = false;
                        mIsLand = true;
                    }
                } else {
                    if (!mIsLand) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        mIsLand = true;
                        mClick = false;
                    }
                }
            }
        }
    }

    public void toggleScreenOrientation() {
        // The listener is created and started first because the toggle state below is kept on it.
        enableOrientationChange(true);
        mOrientationEventListener.mClick = true;
        if (!mOrientationEventListener.mIsLand) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mOrientationEventListener.mIsLand = true;
            mOrientationEventListener.mClickLand = false;
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mOrientationEventListener.mIsLand = false;
            mOrientationEventListener.mClickPort = false;
        }
    }

    public void changeScreenOrientation(boolean landscape) {
        // Does nothing when no listener exists yet or the wanted orientation is already the
        // current one.
        if (mOrientationEventListener != null && mOrientationEventListener.mIsLand != landscape) {
            toggleScreenOrientation();
        }
    }

    void setPlayerPortrait() {
        if (mTitleBar != null) {
            mTitleBar.setVisibility(View.VISIBLE);
        }
        if (mPlayerContainer == null) {
            Log.e(TAG, "player container not set yet");
        } else {
            final ViewGroup.LayoutParams lp = mPlayerContainer.getLayoutParams();
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metric = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metric);
            // Height is 9/16 of the screen width with integer division, so 1080 px gives 607; the
            // width stays as laid out.
            lp.height = metric.widthPixels * 9 / 16;
            mPlayerContainer.setLayoutParams(lp);
        }
    }

    void setPlayerLandscape() {
        if (mTitleBar != null) {
            mTitleBar.setVisibility(View.GONE);
        }
        if (mPlayerContainer == null) {
            Log.e(TAG, "player container not set yet");
        } else {
            final ViewGroup.LayoutParams lp = mPlayerContainer.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mPlayerContainer.setLayoutParams(lp);
        }
    }

    public int getExerciseCount() {
        return 0;
    }

    public StructExercise getExerciseStruct() {
        return null;
    }

    public boolean needDoExercise(String id) {
        return false;
    }

    public boolean ifExerciseWrong(String id) {
        return false;
    }

    public void onBackPressed() {
        // The fragment gets the first chance, and the rest runs only if it declines.
        if (!mFragmentPlayer.onBackPressed()) {
            if (mLandscape) {
                long curr = System.currentTimeMillis();
                // mCurrentBackPressedTime starts at 0, so the first press always shows the hint.
                // Presses at 0 s and 1.5 s close the screen, while at 0 s and 3 s the second press
                // only hints again.
                if ((curr - mCurrentBackPressedTime) > BACK_PRESSED_INTERVAL) {
                    mCurrentBackPressedTime = curr;
                    Toast.makeText(this, R.string.player_press_again, Toast.LENGTH_SHORT).show();
                    return;
                }
            } else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                changeScreenOrientation(false);
                return;
            }
            // Playback stops before the activity closes.
            mFragmentPlayer.stop();
            super.onBackPressed();
        }
    }

    public void onShare(int position) {
    }

    public void onDownload(int position) {
    }

    public void onFavourite(int position) {
    }

    public void onGood(int position) {
    }


    public boolean requestVideoUrl(String clarity, int position) {
        return false;
    }

    public void setVideoUrl(String url, String clarity) {
        mFragmentPlayer.setVideoUrl(url, clarity);
    }

    public String getClarity() {
        return mFragmentPlayer.getClarity();
    }

    public String getFullTitle(int position) {
        return null;
    }

    public String getPartTitle(int position) {
        return null;
    }

    public void playIndex(int position) {
        mFragmentPlayer.getPlayer().play(position);
    }

    public void playNext() {
        // After the last item, the activity closes instead.
        if (mFragmentPlayer.getPlayer().hasNext()) {
            mFragmentPlayer.getPlayer().playNext();
        } else {
            finish();
        }
    }

    public int getVideoCount() {
        return 0;
    }

    public int getNextSeekTo(int videoIndex) {
        return 0;
    }

    public void onSavePosition(int videoIndex, int currentPosition, int videoDuration, int playedDuration,
            int pausedDuration) {
    }

    public int getInitIndex() {
        return 0;
    }

    protected void setVideoClarities(List<String> clarities) {
        mFragmentPlayer.setVideoClarities(clarities);
    }

    public boolean isWatermarkVisible() {
        return true;
    }

    public void resetPlayList(int index) {
        mFragmentPlayer.resetPlayList(index);
    }

    public void onFinish() {
        finish();
    }

    public void onPrepared(int videoIndex, int duration) {
    }

    public void onSendStatistic(int videoIndex, int duration, int currentPosition, int accumulationToSend) {

    }

    public void finish() {
        super.finish();
        // Every finish, including onFinish and the end of the playlist in playNext, uses the fade
        // transition.
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
    }

    /**
     * Called once, from resetFragment, and subclasses override it to supply their own player
     * fragment.
     */
    protected FragmentPlayer createFragmentPlayer() {
        return new FragmentPlayer();
    }
}
