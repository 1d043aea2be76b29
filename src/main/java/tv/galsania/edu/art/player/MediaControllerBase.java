/*
 * Provides the base for a video playback overlay: it inflates a layout chosen by a subclass, shows
 * and hides it with a fade timer, and redraws progress about once a second while playing. Remote
 * and keyboard keys become play/pause toggles and batched 15-second seeks. Touch drags become
 * seeks in the middle of the view, volume changes on the right fifth and brightness changes on the
 * left fifth. A Timer samples received bytes each second and posts the rates to the main-thread
 * Handler, which also counts played seconds for onUpdatePlayTime. Subclasses draw everything
 * through the empty hooks, and most actions need a player set through setMediaPlayer first.
 */
package tv.galsania.edu.art.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.MediaController.MediaPlayerControl;
import android.widget.SeekBar;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;

public class MediaControllerBase extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener {

    private static final String TAG = MediaControllerBase.class.getName();

    /**
     * Posted on EventBus by doVolumeTouch. The volume is the music stream level as a fraction of
     * its maximum, so level 6 of 15 posts 0.4.
     */
    public static class EventVolumn {
        public final float volume;

        public EventVolumn(float volume) {
            this.volume = volume;
        }
    }

    /**
     * Posted by doBrightnessTouch with the window brightness after clamping, always between 0.01
     * and 1.
     */
    public static class EventBrightness {
        public final float progress;

        public EventBrightness(float progress) {
            this.progress = progress;
        }
    }

    /**
     * Posted on every touch-up except one that finishes a horizontal seek drag.
     */
    public static class EventHideDialogs {
    }

    /**
     * May be null, for example after onRelease. rewind, forward, seekTo, onPause, onResume and
     * onStart dereference it without a check, so a player must be set before they run.
     */
    protected MediaPlayerControl mPlayer;

    protected String mVideoTitle;
    private String mBackgroundImage;

    /**
     * Records which layout variant is inflated; setLayout compares against it to skip needless
     * re-inflation.
     */
    boolean mLandscape;

    private View mRoot;
    private boolean mShowing;
    /**
     * True while the seek bar is being dragged. During that time setProgress reports zeros and the
     * once-a-second progress loop stops rescheduling.
     */
    boolean mDragging;
    /**
     * The number of sampler ticks counted before onUpdatePlayTime is given this same value as the
     * period.
     */
    private static final int ACCUMULATION_TO_SEND = 30;
    // Longest wait, in 1 ms polls, for the player to report a new play state.
    private static final int STATE_WAIT_MS = 500;
    /**
     * Auto-hide delay in ms used by show(). It is static, so changing it affects every instance.
     */
    static int sDefaultTimeout = 5000;
    /**
     * Period of the speed sampler in ms. It is also the divisor that turns one tick's byte delta
     * into a per-second rate.
     */
    static int sDefaultSpeed = 1000;
    static final int MSG_FADE_OUT = 1;
    static final int MSG_SHOW_PROGRESS = 2;
    static final int MSG_UPDATE_SPEED = 3;
    /**
     * Checked only in onSetVideo, so disabling it does not stop a sampler that is already running.
     */
    private boolean mEnableSpeed = true;
    private boolean mAutoHide = true;
    /**
     * While true, sampler ticks do not advance the played-time counter.
     */
    private boolean mIsBuffering;
    /**
     * Moves Init, RequestUrl, PreparePlay, StartPlay through setRequesting, onSetVideo and
     * onPrepared; onEnd and onRelease reset it to Init.
     */
    protected PrepareState mPreparing = PrepareState.Init;
    private int mSingleAddedPlayedTime;

    public void disableSpeed() {
        mEnableSpeed = false;
    }

    /**
     * Only stops future fade messages; a MSG_FADE_OUT already queued still hides the overlay.
     */
    public void disableAutoHide() {
        mAutoHide = false;
    }

    /**
     * init calls the overridable getLayoutId and view hooks during construction, so subclass
     * overrides run before the subclass's own field initializers.
     */
    public MediaControllerBase(Context context) {
        super(context);
        init();
        initFloatingWindow();
    }

    public MediaControllerBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        initFloatingWindow();
    }

    /**
     * Focus is required for dispatchKeyEvent to receive remote keys. FOCUS_AFTER_DESCENDANTS lets
     * child widgets take focus first.
     */
    private void initFloatingWindow() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        requestFocus();
    }

    protected void init() {
        setLayout(false);
        initTouchHandler();
    }

    /**
     * A subclass may override this to leave mTouchHandler null, which makes onTouchEvent fall back
     * to the FrameLayout default.
     */
    protected void initTouchHandler() {
        mTouchHandler = new TouchHandler();
    }

    //set landscape relative layout
    public void setLayout(boolean land) {
        // Re-inflates only when no layout id is stored yet or the orientation flag changes. The
        // base getLayoutId returns 0, so a subclass must return a real layout resource.
        if (getCurrentLayoutId() == 0 || mLandscape != land) {
            mLandscape = land;
            setLayoutId(getLayoutId(land));
            makeControllerView();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the sampler's Timer thread. Clearing the handler then drops any pending fade,
        // progress refresh, speed update and delayed key seek.
        if (mGetSpeed != null) {
            mGetSpeed.uninit();
        }
        mHandler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    /**
     * Null is accepted here; onRelease uses that to detach the player.
     */
    public void setMediaPlayer(MediaPlayerControl player) {
        mPlayer = player;
        android.util.Log.d("tag","qqqqqq  set");
        updatePausePlay();
    }

    TouchHandler mTouchHandler;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mTouchHandler != null ? mTouchHandler.onTouchEvent(event) : super.onTouchEvent(event);
    }

    private int mLayoutId;
    /**
     * The live sampler. onSetVideo replaces it, because a cancelled Timer cannot be scheduled
     * again.
     */
    private GetSpeed mGetSpeed;

    private void setLayoutId(int layoutId) {
        mLayoutId = layoutId;
    }

    protected int getLayoutId(boolean land) {
        return 0;
    }

    protected int getCurrentLayoutId() {
        return mLayoutId;
    }

    /**
     * Create the view that holds the widgets that control playback.
     */
    protected View makeControllerView() {
        // Clearing children first stops an orientation switch from stacking two layouts. With a
        // non-null root, inflate attaches the layout and returns the root, so mRoot is this
        // controller itself.
        removeAllViews();
        mRoot = inflate(getContext(), getCurrentLayoutId(), this);
        findControllerView(mRoot);
        initControllerView();
        android.util.Log.d("tag","qqqqqq  set2");
        updatePausePlay();
        // A one-shot listener: onGlobalLayout runs setVideoInfo after the new views have been
        // measured and laid out.
        mRoot.getViewTreeObserver().addOnGlobalLayoutListener(this);
        return mRoot;
    }

    @Override
    public void onGlobalLayout() {
        if (mRoot != null) {
            // Removing the listener keeps it one-shot; otherwise every later layout pass would
            // rerun onInitedLayout.
            mRoot.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
        onInitedLayout();
    }

    protected void onInitedLayout() {
        setVideoInfo();
    }

    protected void findControllerView(View v) {

    }

    /**
     * Reapplies the stored background after each re-inflation so an orientation switch keeps it.
     */
    protected void initControllerView() {
        resetBackgroundImage(mBackgroundImage);
    }

    public void setVideoTitle(String title) {
        mVideoTitle = title;
        setVideoInfo();
    }

    /**
     * The URL is stored so re-inflation, onSetVideo and onRelease can apply it again.
     */
    public void setBackgroundImage(String url) {
        mBackgroundImage = url;
        resetBackgroundImage(mBackgroundImage);
    }

    protected void resetBackgroundImage(String imageUrl) {
    }

    public void show() {
        show(sDefaultTimeout);
    }

    protected void disableUnsupportedButtons() {
    }

    /**
     * Setup runs only when the overlay is hidden, but the progress loop is restarted on every
     * call. Each call with a nonzero timeout replaces the pending fade: show(5000) at 0 s and
     * again at 3 s hides at 8 s. A timeout of 0 leaves any queued fade in place.
     */
    public void show(int timeout) {
        Log.v(TAG, "do show");
        if (!mShowing) {
            setProgress();
            disableUnsupportedButtons();
            onShow();
            mShowing = true;
        }
        android.util.Log.d("tag","qqqqqq  show");
        updatePausePlay();
        mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
        if (mAutoHide) {
            Message msg = mHandler.obtainMessage(MSG_FADE_OUT);
            if (timeout != 0) {
                mHandler.removeMessages(MSG_FADE_OUT);
                mHandler.sendMessageDelayed(msg, timeout);
            }
        }
    }

    public void showDelay() {
        show(sDefaultTimeout);

    }


    public boolean isShowing() {
        return mShowing;
    }

    /**
     * Created on the constructing thread's looper, so every message, including speed updates sent
     * from the Timer thread, is handled on that thread.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_FADE_OUT:
                    hide();
                    break;
                case MSG_SHOW_PROGRESS:
                    // setProgress returns the current position, which is used to line up the next
                    // refresh with the next whole second of playback.
                    int pos = setProgress();
                    if (!mDragging && mShowing && mPlayer != null && mPlayer.isPlaying()) {
                        msg = obtainMessage(MSG_SHOW_PROGRESS);
                        // Position 12345 ms gives a delay of 1000 - 345 = 655 ms. The loop ends
                        // once dragging starts, the overlay hides, the player is cleared or
                        // playback pauses.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
                case MSG_UPDATE_SPEED:
                    // Each MSG_UPDATE_SPEED is one sampler tick; the rates are passed to the
                    // subclass before the played-time count is updated.
                    int speed = msg.arg1;
                    int avgSpeed = msg.arg2;
                    onSetSpeed(speed, avgSpeed);
                    if (mPlayer != null && mPlayer.isPlaying()) {
                        // Playing ticks raise the counter from 0 to 30 when not buffering. The
                        // next playing tick resets it and reports 30, so reports arrive every 31
                        // playing ticks without buffering.
                        if (mSingleAddedPlayedTime >= ACCUMULATION_TO_SEND) {
                            mSingleAddedPlayedTime = 0;
                            onUpdatePlayTime(ACCUMULATION_TO_SEND);
                        } else if (!mIsBuffering) {
                            mSingleAddedPlayedTime++;
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Stops the progress loop before onHide. An IllegalArgumentException from onHide is logged and
     * swallowed so mShowing still becomes false. A fade message that arrives later finds mShowing
     * false and does nothing.
     */
    public void hide() {
        Log.v(TAG, "do hide");
        if (mShowing) {
            try {
                mHandler.removeMessages(MSG_SHOW_PROGRESS);
                onHide();
            } catch (IllegalArgumentException ex) {
                Log.w("MediaController", "already removed");
            }
            mShowing = false;
        }
    }

    /**
     * Does not remove MSG_SHOW_PROGRESS; the loop stops itself on its next tick because mShowing
     * is false.
     */
    public void hideImmediately() {
        Log.v(TAG, "do hide immediately");
        if (mShowing) {
            onHideImmediately();
            mShowing = false;
        }
    }

    public void setRequesting() {
        mPreparing = PrepareState.RequestUrl;
        updatePausePlay();
        setVideoInfo();
    }

    protected void onShow() {
    }

    /**
     * Resetting the key-seek burst means a queued mDelaySeek finds mSeekStartPos at -1 and does
     * not seek.
     */
    protected void onHide() {
        mSeekStartPos = -1;
        mSeekDiff = 0;
    }

    protected void onHideImmediately() {
        mSeekStartPos = -1;
        mSeekDiff = 0;
    }

    /**
     * Waits until the player reports it has paused before calling updatePausePlay, so the button
     * reflects the new state.
     */
    protected void onPause() {
        android.util.Log.d("tag","qqqqqq  onPause");
        int i=0;
        // Blocks the calling thread, polling every 1 ms until the player reports it has paused, for
        // at most STATE_WAIT_MS.
        while (mPlayer.isPlaying() && i < STATE_WAIT_MS)
        {
            android.util.Log.d("tag","time4:"+i++);
            SystemClock.sleep(1);
        }
        updatePausePlay();
    }

    protected void onResume() {
        android.util.Log.d("tag", "qqqqqq  onResume");
        int i=0;
        // Blocks the calling thread, polling every 1 ms until the player reports it is playing, for
        // at most STATE_WAIT_MS.
        while (!mPlayer.isPlaying() && i < STATE_WAIT_MS)
        {
            android.util.Log.d("tag","time3:"+i++);
            SystemClock.sleep(1);
        }
        updatePausePlay();
    }

    /**
     * Stops the old sampler before creating a new one, so only one Timer sends speed ticks.
     */
    protected void onSetVideo(String url) {
        mPreparing = PrepareState.PreparePlay;
        android.util.Log.d("tag","qqqqqq  onSetVideo");
        SystemClock.sleep(50);
        updatePausePlay();
        setVideoInfo();
        resetBackgroundImage(mBackgroundImage);
        if (mEnableSpeed) {
            if (mGetSpeed != null) {
                mGetSpeed.uninit();
            }
            mGetSpeed = new GetSpeed();
            mGetSpeed.init();
        }
    }

    /**
     * Hook called when the title changes, after the first layout pass, and from setRequesting and
     * onSetVideo.
     */
    protected void setVideoInfo() {

    }

    /**
     * Clears the buffering flag and tick counter so the new playback starts counting from zero,
     * and reports a zero period.
     */
    protected void onStart() {
        mIsBuffering = false;
        mSingleAddedPlayedTime = 0;
        onUpdatePlayTime(0);
        android.util.Log.d("tag","qqqqqq  onStart");
        int i=0;
        // Blocks the calling thread, polling every 1 ms until playback is reported as started, for
        // at most STATE_WAIT_MS.
        while (!mPlayer.isPlaying() && i < STATE_WAIT_MS)
        {
            android.util.Log.d("tag","time2:"+i++);
            SystemClock.sleep(1);
        }
        updatePausePlay();
    }

    /**
     * Reports a full ACCUMULATION_TO_SEND period regardless of how many ticks were counted, then
     * stops the sampler.
     */
    protected void onEnd() {
        mPreparing = PrepareState.Init;
        setProgress();
        onUpdatePlayTime(ACCUMULATION_TO_SEND);
        if (mGetSpeed != null) {
            mGetSpeed.uninit();
        }
    }

    /**
     * Clearing the player before setProgress makes the hook receive 0, 0, 0, which blanks the
     * progress display.
     */
    protected void onRelease() {
        mPreparing = PrepareState.Init;
        if (mGetSpeed != null) {
            mGetSpeed.uninit();
        }
        setMediaPlayer(null);
        android.util.Log.d("tag","qqqqqq  onRelease");
        updatePausePlay();
        setProgress();
        setBackgroundImage(mBackgroundImage);
    }

    protected void onKeyOkPress() {

    }

    protected void onKeyOkRelease() {

    }

    protected void onKeyLeftPress() {

    }

    protected void onKeyLeftRelease() {

    }

    protected void onKeyRightPress() {

    }

    protected void onKeyRightRelease() {

    }

    /**
     * mSeekStartPos is -1 when no left/right burst is active. mSeekDiff is the burst's net offset
     * in ms, applied from the start position.
     */
    int mSeekStartPos = -1;
    int mSeekDiff = 0;
    /**
     * Runs once a left/right burst is idle; it seeks only when a burst started, the net offset is
     * nonzero and a player is still set, and always clears the burst state so the next press
     * starts fresh.
     */
    private Runnable mDelaySeek = new Runnable() {
        @Override
        public void run() {
            if (mSeekStartPos != -1 && mSeekDiff != 0 && mPlayer != null) {
                seekTo(mSeekStartPos + mSeekDiff);
                onSeekEnd();
            }
            mSeekStartPos = -1;
            mSeekDiff = 0;
        }
    };

    /**
     * The first press of a burst records the start position. Each key-down moves back 15 s times
     * (repeatCount + 1), so a held key speeds up: 15 s, then 30 s, then 45 s. At position 10000 ms
     * the offset is clamped to -10000, which gives a target of 0. Reposting mDelaySeek puts off
     * the real seek until 400 ms after the last key event.
     */
    protected void onKeyLeft(int repeatCount) {
        android.util.Log.d("tag","qqqqq  onKeyLeft");
        if (mPlayer == null)
            return;
        if (mSeekStartPos == -1) {
            mSeekDiff = 0;
            mSeekStartPos = mPlayer.getCurrentPosition();
        }
        mSeekDiff -= (repeatCount + 1) * 15 * 1000;
        mSeekDiff = Math.max(-mPlayer.getCurrentPosition(), Math.min(mPlayer.getDuration() - mPlayer.getCurrentPosition(), mSeekDiff));
        mHandler.removeCallbacks(mDelaySeek);
        mHandler.postDelayed(mDelaySeek, 400);
        onSeekChange(mPlayer.getDuration(), mSeekStartPos + mSeekDiff);
    }

    /**
     * Mirrors onKeyLeft going forward. The offset is capped at duration minus current position, so
     * at 50000 of 60000 ms a 15 s step becomes 10000.
     */
    protected void onKeyRight(int repeatCount) {
        android.util.Log.d("tag","qqqqq  onKeyRight");
        if (mPlayer == null)
            return;
        if (mSeekStartPos == -1) {
            mSeekDiff = 0;
            mSeekStartPos = mPlayer.getCurrentPosition();
        }
        mSeekDiff += (repeatCount + 1) * 15 * 1000;
        mSeekDiff = Math.max(-mPlayer.getCurrentPosition(), Math.min(mPlayer.getDuration() - mPlayer.getCurrentPosition(), mSeekDiff));
        mHandler.removeCallbacks(mDelaySeek);
        mHandler.postDelayed(mDelaySeek, 400);
        onSeekChange(mPlayer.getDuration(), mSeekStartPos + mSeekDiff);
    }

    protected void onKeyUp() {

    }

    protected void onKeyDown() {

    }

    protected void onShowProgress(int duration, int position, int percentage) {

    }

    protected void onSeekBegin(int duration, int position) {

    }

    protected void onSeekEnd() {

    }

    protected void onSeekChange(int duration, int position) {

    }

    protected void onSetSpeed(int speed, int avgSpeed) {
    }

    protected void onSeekTo(int position) {

    }

    protected void onUpdatePlayTime(int period) {
    }

    /**
     * Reports zeros when there is no player or a drag is in progress. The returned position (0 in
     * those cases) is used by the progress loop for timing.
     */
    protected int setProgress() {
        int position = 0;
        if (mPlayer != null && !mDragging) {
            position = mPlayer.getCurrentPosition();
            int duration = mPlayer.getDuration();
            int percent = mPlayer.getBufferPercentage();
            onShowProgress(duration, position, percent);
        } else {
            onShowProgress(0, 0, 0);
        }
        return position;
    }

    /**
     * Toggles visibility. With auto-hide off it only ever shows. Returning false leaves the event
     * unconsumed.
     */
    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        Log.v(TAG, "trackball, isShowing = " + isShowing());
        if (isShowing() && mAutoHide) {
            hide();
        } else {
            show(sDefaultTimeout);
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // A repeat count of 0 marks the first down or up of a press, so auto-repeat cannot toggle
        // playback many times.
        final boolean uniqueDown = event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN;
        final boolean uniqueUp = event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_UP;
        android.util.Log.d("tag","qqqqq  keycode:"+keyCode+"  left:21  right:22  up："+KeyEvent.ACTION_UP+"  down:"+KeyEvent.ACTION_DOWN+"  action:"+event.getAction());
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_SPACE
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            // OK-type keys call the press hook on the first down but toggle play/pause only on the
            // first up.
            if (uniqueDown) {
                onKeyOkPress();
            } else if (uniqueUp) {
                doPauseResume();
                android.util.Log.d("tag", "qqqqqq  keyCode");
                updatePausePlay();
                onKeyOkRelease();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (uniqueDown && mPlayer != null && !mPlayer.isPlaying()) {
                android.util.Log.d("tag", "qqqqq2  play");
                mPlayer.start();
                show(sDefaultTimeout);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            android.util.Log.d("tag", "qqqqq2  pause");
            if (uniqueDown && mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.pause();
                show(sDefaultTimeout);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE || keyCode == KeyEvent.KEYCODE_CAMERA) {

            return super.dispatchKeyEvent(event);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            android.util.Log.d("tag", "qqqqq2  left");

            // Every key-down, repeats included, is handled so a held key makes the seek steps
            // larger.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                android.util.Log.d("tag", "qqqqq2  down1");

                    android.util.Log.d("tag","qqqqq2  down2");
                    onKeyLeftPress();
                    onKeyLeft(event.getRepeatCount());
                    show(sDefaultTimeout);

            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                android.util.Log.d("tag", "qqqqq2  up1");
                // Release hooks run only while the overlay is visible.
                if (isShowing()) {
                    android.util.Log.d("tag","qqqqq2  up2");
                    onKeyLeftRelease();
                }
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            android.util.Log.d("tag", "qqqqq2  right");
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                android.util.Log.d("tag", "qqqqq2  down1");

                    android.util.Log.d("tag","qqqqq2  down2");
                    onKeyRightPress();
                    onKeyRight(event.getRepeatCount());
                    show(sDefaultTimeout);
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    android.util.Log.d("tag","qqqqq2  up1");
                if (isShowing()) {
                   android.util.Log.d("tag","qqqqq2  up2");
                    onKeyRightRelease();
                }
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // The hooks run on the first down, but returning false reports the event as unhandled.
            if (uniqueDown) {
                onKeyUp();
            }
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (uniqueDown) {
                onKeyDown();
            }
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The base class only guards against a missing view or player. Subclasses refresh the
     * play/pause button here and must keep that null tolerance.
     */
    protected void updatePausePlay() {
        if (mRoot == null || mPlayer == null)
            return;
    }

    protected void onBufferingStart() {
        mIsBuffering = true;
    }

    protected void onBufferingEnd() {
        mIsBuffering = false;
    }

    protected boolean isBuffering() {
        return mIsBuffering;
    }

    protected void onUpdateBuffering(int percent) {
    }

    protected void onPrepared() {
        mPreparing = PrepareState.StartPlay;
        android.util.Log.d("tag","qqqqqq  onPrepared");
        updatePausePlay();
    }

    /**
     * Pausing shows the controls with the default timeout; resuming hides them.
     */
    protected void doPauseResume() {
        if (mPlayer == null) {
            return;
        }

        if (mPlayer.isPlaying()) {
            mPlayer.pause();
            show(sDefaultTimeout);
        } else {
            mPlayer.start();
            hide();
        }
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(MediaControllerBase.class.getName());
    }

    @SuppressLint("NewApi")
    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            info.setClassName(MediaControllerBase.class.getName());
        }
    }

    /**
     * Steps back 5 s. The overlay is shown even when the player refuses backward seeks.
     */
    protected void rewind() {
        if (mPlayer.canSeekBackward()) {
            int pos = mPlayer.getCurrentPosition();
            pos -= 5000; // milliseconds
            mPlayer.seekTo(pos);
            setProgress();
        }

        show(sDefaultTimeout);
    }

    /**
     * Steps forward 15 s. The overlay is shown even when forward seeks are refused.
     */
    protected void forward() {
        if (mPlayer.canSeekForward()) {
            int pos = mPlayer.getCurrentPosition();
            pos += 15000; // milliseconds
            mPlayer.seekTo(pos);
            setProgress();
        }

        show(sDefaultTimeout);
    }

    protected void seekTo(int position) {
        mPlayer.seekTo(position);
        setProgress();
        show(sDefaultTimeout);
    }

    /**
     * Listens to a seek bar. The seek is applied only when the touch ends, so intermediate
     * positions only update the display through onSeekChange.
     */
    class OnSeekListener implements SeekBar.OnSeekBarChangeListener {
        private int newPosition;

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            if (mPlayer != null) {
                // A one-hour timeout keeps the overlay visible for the whole drag.
                show(60 * 60 * 1000);
                mDragging = true;
                mHandler.removeMessages(MSG_SHOW_PROGRESS);
                onSeekBegin(mPlayer.getDuration(), mPlayer.getCurrentPosition());
            }
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (fromuser && mPlayer != null) {
                int duration = mPlayer.getDuration();
                // The long cast avoids int overflow: 7200000 ms × progress 1000 exceeds the int
                // range, and dividing by a max of 1000 gives 7200000.
                newPosition = (int) ((long) duration * progress / bar.getMax());

                onSeekChange(duration, newPosition);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            if (mPlayer != null) {
                mDragging = false;
                setProgress();
                android.util.Log.d("tag", "qqqqqq  onStopTrackingTouch");
                updatePausePlay();
                show(sDefaultTimeout);

                // Restarts the progress loop, which stopped while mDragging was true.
                mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
                // && binds tighter than ||, so the seek happens only if its direction is allowed
                // by the player.
                if (newPosition > mPlayer.getCurrentPosition() && mPlayer.canSeekForward()
                        || newPosition < mPlayer.getCurrentPosition()
                        && mPlayer.canSeekBackward()) {
                    mPlayer.seekTo(newPosition);
                    onSeekTo(newPosition);
                }
                onSeekEnd();
            }
        }
    }

    enum PrepareState {
        Init, RequestUrl, PreparePlay, StartPlay
    }

    /**
     * Timer runs SpeedTimeTask on its own thread every sDefaultSpeed ms, starting at once. Results
     * return to the UI thread as MSG_UPDATE_SPEED messages. uninit cancels both the task and the
     * timer.
     */
    private class GetSpeed {
        Timer timer;
        SpeedTimeTask speedTimeTask;

        private void init() {
            timer = new Timer();
            speedTimeTask = new SpeedTimeTask();
            timer.schedule(speedTimeTask, 0, sDefaultSpeed);
        }

        private void uninit() {
            if (speedTimeTask != null) {
                speedTimeTask.cancel();
            }
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
        }

        private class SpeedTimeTask extends TimerTask {
            /**
             * The baseline for the average rate is captured when the task is constructed in init.
             */
            private long mBeginBytes = getUidRxBytes();
            private long mBeginTime = System.currentTimeMillis();
            private long mLastBytes;

            @Override
            public void run() {
                long bytes = getUidRxBytes();
                // The first run only records a baseline, so the first message comes one period
                // later. While byte readings stay 0, no message is ever sent.
                if (mLastBytes != 0) {
                    // The rates are per second: 512 more KB over a 1000 ms period gives 512, and
                    // 3000 KB in 6000 ms since start gives an average of 500.
                    int currentSpeed = (int) ((bytes - mLastBytes) * 1000L / sDefaultSpeed);
                    long current = System.currentTimeMillis();
                    int avgSpeed = 0;
                    if (current > mBeginTime) {
                        avgSpeed = (int) ((bytes - mBeginBytes) * 1000L / (current - mBeginTime));
                    }
                    Message msg = Message.obtain(mHandler, MSG_UPDATE_SPEED, currentSpeed, avgSpeed);
                    mHandler.sendMessage(msg);
                }
                mLastBytes = bytes;
            }

            private long getUidRxBytes() {
                // Returns 0 when per-UID stats are unsupported; otherwise returns the device-wide
                // received bytes divided by 1024.
                return TrafficStats.getUidRxBytes(getContext().getApplicationInfo().uid) == TrafficStats.UNSUPPORTED ? 0
                        : (TrafficStats.getTotalRxBytes() / 1024);// 转为KB
            }
        }
    }

    /**
     * Gestures are routed by the touch-up result. A completed horizontal drag reapplies its seek
     * and shows the overlay. A volume or brightness drag swallows the up. A plain tap toggles
     * visibility. Every event is consumed.
     */
    class TouchHandler {
        private boolean mEnable = true;
        GestureListener mGestureListener = new GestureListener();
        GestureDetector mGestureDetector = new GestureDetector(getContext().getApplicationContext(), mGestureListener);

        void setEnable(boolean enable) {
            mEnable = enable;
        }

        public boolean onTouchEvent(MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.v(TAG, "action down, isShowing = " + isShowing());
                    mGestureListener.saveState(event);
                    break;
                case MotionEvent.ACTION_UP:
                    Log.v(TAG, "action up, isShowing = " + isShowing());
                    // Returns before the gesture detector sees this up, and clears the seek
                    // fraction for the next gesture.
                    if (mGestureListener.mNewSeek != 0) {
                        mGestureListener.doSeekTouch(mGestureListener.mNewSeek);
                        show(sDefaultTimeout);
                        mGestureListener.mNewSeek = 0;
                        return true;
                    }

                    EventBus.getDefault().post(new EventHideDialogs());
                    if (mGestureListener.mIgnoreActionUp) {
                        mGestureListener.mIgnoreActionUp = false;
                        return true;
                    }

                    if (!isShowing()) {
                        show(sDefaultTimeout);
                    } else {
                        hide();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    Log.v(TAG, "action cancel and hide");
                    hide();
                    break;
            }
            // When disabled, scroll gestures stop, but taps still toggle the overlay.
            if (mEnable) {
                mGestureDetector.onTouchEvent(event);
            }
            return true;
        }

    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Null until the first touch-down; it holds the brightness fraction at that touch.
         */
        private Float mOriginBright;
        private Integer mOriginVol;
        private float mOriginX;
        private float mOriginY;
        private int mOriginPos;

        /**
         * The latest horizontal drag as a fraction of view width; a nonzero value marks the
         * gesture as a seek.
         */
        private float mNewSeek = 0;
        /**
         * Set by volume and brightness drags so the following touch-up does not toggle the
         * overlay.
         */
        private boolean mIgnoreActionUp = false;

        void saveState(MotionEvent event) {
            // The first touch reads the system brightness setting (0 to 255) scaled to 0..1; later
            // touches use the window's own brightness, or the system setting while the window's is
            // the negative "not set" value.
            if (mOriginBright == null) {
                mOriginBright = getScreenBrightness() / 255.0f;
            } else {
                if (!(getContext() instanceof Activity)) {
                    return;
                }
                Activity activity = ((Activity) getContext());
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                mOriginBright = lp.screenBrightness < 0 ? getScreenBrightness() / 255.0f : lp.screenBrightness;
            }

            mOriginVol = ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
            mOriginX = event.getRawX();
            mOriginY = event.getRawY();
            mOriginPos = mPlayer != null ? mPlayer.getCurrentPosition() : 0;
        }

        /**
         * Returns 0 if the setting cannot be read.
         */
        public int getScreenBrightness() {
            ContentResolver cResolver = getContext().getContentResolver();
            int nowBrightnessValue = 0;
            try {
                nowBrightnessValue = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return nowBrightnessValue;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            int screenW = MediaControllerBase.this.getWidth();
            int screenH = MediaControllerBase.this.getHeight();
            // Zero height would break the scale division, and either event may be null.
            if (screenH == 0 || e1 == null || e2 == null)
                return false;
            // Changes are measured from the touch-down point saved by saveState, not from the
            // previous scroll event.
            float y_changed = e2.getRawY() - mOriginY;
            float x_changed = e2.getRawX() - mOriginX;

            //剔除状态栏或者左右空黑导致的x不准
            int[] location = new int[2];
            MediaControllerBase.this.getLocationOnScreen(location);
            float x_position = e1.getRawX() - location[0];
            Log.v(TAG, "x position " + x_position + "; width " + screenW);

            // The zone is chosen by where the drag began. With a width of 1000, x above 800
            // changes volume, x below 200 changes brightness, and anything from 200 to 800 seeks.
            if (x_position > screenW * 4 / 5 && x_position < screenW)
                doVolumeTouch(y_changed / screenH);
            else if (x_position < screenW / 5)
                doBrightnessTouch(y_changed / screenH);
            else if (x_position < screenW) {
                // The seek is applied on every scroll event. Because the target is offset from
                // mOriginPos, repeated calls aim at the same spot until the scale crosses a
                // threshold.
                mNewSeek = x_changed / screenW;
                doSeekTouch(x_changed / screenW);
            }

            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        void doSeekTouch(float xScale) {
            if (MediaControllerBase.this.mPlayer == null)
                return;
            int duration = MediaControllerBase.this.mPlayer.getDuration();
            // Videos under 10 minutes seek 10 or 20 s per drag, longer ones 30 or 60 s, from the
            // position at touch down, so each scroll event of one drag aims at the same spot; drags
            // within 5% of the width either way do nothing.
            boolean isShortVideo = duration < 10 * 60 * 1000;

            int seekTo = -1;
            if (xScale > 0.25) {
                seekTo = mOriginPos + (isShortVideo ? 20 : 60) * 1000;
            } else if (xScale > 0.05) {
                seekTo = mOriginPos + (isShortVideo ? 10 : 30) * 1000;
            } else if (xScale > -0.05) {
                // small drags do not seek
            } else if (xScale > -0.25) {
                seekTo = mOriginPos - (isShortVideo ? 10 : 30) * 1000;
            } else {
                seekTo = mOriginPos - (isShortVideo ? 20 : 60) * 1000;
            }

            // The target is compared with the current position, not the origin, to decide which
            // direction capability must be allowed.
            if (seekTo != -1) {
                if (seekTo > MediaControllerBase.this.mPlayer.getCurrentPosition() && MediaControllerBase.this.mPlayer.canSeekForward()
                        || seekTo < MediaControllerBase.this.mPlayer.getCurrentPosition() && MediaControllerBase.this.mPlayer.canSeekBackward()) {
                    mPlayer.seekTo(seekTo);
                    onSeekTo(seekTo);
                }
            }
        }

        /**
         * An upward drag gives a negative yScale, which raises brightness by the fraction of view
         * height dragged: 0.5 plus a 30% upward drag gives 0.8. The 0.01 floor keeps the value
         * above the negative "not set" range.
         */
        private void doBrightnessTouch(float yScale) {
            float delta = -yScale;
            if (!(getContext() instanceof Activity))
                return;

            Activity activity = ((Activity) getContext());
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.screenBrightness = Math.min(Math.max(mOriginBright + delta, 0.01f), 1);
            Log.v(TAG, "do brightness touch:" + delta + "; current=" + lp.screenBrightness);
            activity.getWindow().setAttributes(lp);
            EventBus.getDefault().post(new EventBrightness(lp.screenBrightness));

            mIgnoreActionUp = true;
        }

        private void doVolumeTouch(float yScale) {
            AudioManager audioManager = ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE));
            int audioMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            Log.v(TAG, "do volumn touch:" + yScale + "; max=" + audioMax);
            // With a maximum of 15, a 40% upward drag gives delta -(int)(-6.0) = 6, so an origin
            // of 5 becomes 11. Drags under one step truncate to 0 and leave the volume unchanged,
            // but the event is still posted.
            int delta = -(int) (audioMax * yScale);
            int vol = Math.min(Math.max(mOriginVol + delta, 0), audioMax);
            if (delta != 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
            }
            EventBus.getDefault().post(new EventVolumn((float) vol / audioMax));

            mIgnoreActionUp = true;
        }

    }

}
