/*
 * Drives a TV player's on-screen controls: a top bar with the title, a bottom bar with a seek bar
 * and elapsed/total time, a pause button, a download view, a buffering speed wheel, and a sliding
 * wait indicator. The wait indicator shows while the preparation state is RequestUrl or
 * PreparePlay. The base MediaControllerTv calls the protected hooks overridden here for binding
 * views, showing and hiding, progress, seeking, speed, buffering and keys. updatePausePlay reads
 * the shared mPlayer and mPreparing state to switch between the wait indicator and the pause and
 * download views. Playback start, end and play requests are posted on the default EventBus.
 */
package tv.galsania.edu.art.player;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Formatter;

import tv.galsania.edu.art.R;

public class AndroidMediaController extends MediaControllerTv implements IMediaController {
    TextView mTime;
    TextView mTitle;
    TextView mSeekTo;
    ProgressWheel mSpeed;
    View mControlTop;
    View mControlBottom;
    ImageView mLoading;
    TextView mNextTitle;
    View mControlPreWait;
    private View mPreWait;
    private View downCodeView;
    private TextView preTitle;
    /**
     * Holds the running wait-indicator slide so a later loadPreWaitAnim or updatePausePlay can
     * cancel it rather than start a second one on the same view.
     */
    private ObjectAnimator mPreWaitAnimator;

    private ArrayList<View> mShowOnceArray = new ArrayList<>();
    private boolean seekFocus;

    public AndroidMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AndroidMediaController(Context context) {
        super(context);
    }

    @Override
    public void setAnchorView(View view) {
    }

    @Override
    public void showOnce(@NonNull View view) {
    }

    @Override
    protected void findControllerView(View v) {
        // Binds every view this class uses, so each is null until this runs; the later hooks
        // dereference mProgress, mTime, mSpeed, mPauseButton and the bars without null checks.
        mPauseButton = (ImageView) v.findViewById(R.id.state);
        mProgress = (ProgressBar) v.findViewById(R.id.progress);
        mTime = (TextView) v.findViewById(R.id.time);
        mControlTop = v.findViewById(R.id.control_top);
        mControlBottom = v.findViewById(R.id.control_bottom);
        mTitle = (TextView) v.findViewById(R.id.title);
        mSeekTo = (TextView) v.findViewById(R.id.seekto);
        mSpeed = (ProgressWheel) v.findViewById(R.id.speed);
        // The speed wheel spins from binding onward; only its text and visibility change later.
        mSpeed.spin();
        mControlPreWait = v.findViewById(R.id.control_pre_wait);
        mNextTitle = (TextView) v.findViewById(R.id.player_next_title);
        mPreWait = v.findViewById(R.id.pre_wait);
        downCodeView = v.findViewById(R.id.download);
        // preTitle looks up the same view id as mNextTitle, so setVideoInfo can overwrite text set
        // through setPreTitle.
        preTitle=(TextView)v.findViewById(R.id.player_next_title);
    }
    public void  setPreTitle(String title){
        if(preTitle!=null){
            preTitle.setText(title);
        }
    }
    public void setTitle(String title){
        if(mTitle!= null){
            mTitle.setText(title);
        }
    }

    public void loadPreWaitAnim() {
        // Reads the parent now so the posted runnable can use its width after layout, when
        // getWidth() is no longer 0.
        final ViewGroup parent = ((ViewGroup) mPreWait.getParent());

        // Slide the waiting indicator across its parent once the parent has been laid out, in place
        // of the slide started before, unless the wait has ended by then
        parent.post(new Runnable() {
            @Override
            public void run() {
                if (mPreWaitAnimator != null)
                    mPreWaitAnimator.cancel();
                if (!isPreWaitShowing())
                    return;
                // Moves the indicator from its own position to one parent width to the right; with
                // a 600px parent it travels 0 to 600 every 2000 ms, restarting from 0 on each
                // repeat.
                PropertyValuesHolder pvf = PropertyValuesHolder.ofFloat("translationX",0,parent.getWidth());
                ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(mPreWait,pvf);
                animator.setRepeatMode(ValueAnimator.RESTART);
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.setDuration(2000);
                mPreWaitAnimator = animator;
                animator.start();
            }
        });

    }

    @Override
    protected void initControllerView() {
        super.initControllerView();

        if (mProgress != null) {
            // Progress is kept in thousandths of the duration, which is the scale onShowProgress
            // writes.
            mProgress.setMax(1000);
            if (mProgress instanceof SeekBar) {
                SeekBar seeker = (SeekBar) mProgress;
                seeker.setOnSeekBarChangeListener(new OnSeekListener());
            }
        }

    }

    public static class EventPlay {
        public int position;
        public String clarity;

        public EventPlay(int position, String clarity) {
            this.position = position;
            this.clarity = clarity;
        }
    }

    public static class EventStart {
    }

    public static class EventEnd {
    }

    /**
     * Assumes the bound progress view is a PlayerSeekBar; the points array is passed to it
     * unchanged.
     */
    public void setPoints(int[] points) {
        ((PlayerSeekBar) mProgress).setPoints(points);
    }

    @Override
    protected void onInitedLayout() {
        super.onInitedLayout();

        // Calls hide() before show(), so the shown state is reached from a hidden one.
        hide();
        show();
    }

    @Override
    protected int getLayoutId(boolean land) {
        return R.layout.tv_controller_layout;
    }

    @Override
    protected void onShowProgress(int duration, int position, int percentage) {
        if (duration > 0) {
            // Scales position to the 0–1000 range, in long so position * 1000 cannot overflow int
            // past about 35.8 minutes; position 90000 of duration 360000 gives 250. A duration of
            // 0 or less sets 0 instead of dividing by zero.
            mProgress.setProgress((int) ((long) position * mProgress.getMax() / duration));
        } else {
            mProgress.setProgress(0);
        }
        // Minutes are not wrapped at 60, so 90000 of 360000 ms reads "01:30 / 06:00" and a
        // 75-minute position reads "75:00".
        mTime.setText(
                new Formatter().format("%02d:%02d / %02d:%02d", position / 60000, (position / 1000) % 60, duration / 60000, (duration / 1000) % 60).toString()
        );
    }

    @Override
    protected void onShow() {
        super.onShow();
        ViewCompat.animate(mControlTop).translationY(0).start();
        ViewCompat.animate(mControlBottom).translationY(0).start();
    }

    @Override
    protected void onHide() {
        super.onHide();
        // Slides each bar off its own edge by its measured height; before the first measure that
        // height is 0 and the bars stay put.
        ViewCompat.animate(mControlTop).translationY(-mControlTop.getMeasuredHeight()).start();
        ViewCompat.animate(mControlBottom).translationY(mControlBottom.getMeasuredHeight()).start();
    }

    @Override
    protected void onHideImmediately() {
        super.onHideImmediately();
        ViewCompat.setTranslationY(mControlTop, -mControlTop.getMeasuredHeight());
        ViewCompat.setTranslationY(mControlBottom, mControlBottom.getMeasuredHeight());
    }

    public boolean isPreWaitShowing() {
        return mPreparing == PrepareState.RequestUrl || mPreparing == PrepareState.PreparePlay;
    }

    @Override
    protected void updatePausePlay() {
        // While the URL is requested or playback is prepared, the wait indicator replaces the
        // pause and download views.
        boolean showPreWait = isPreWaitShowing();
        mControlPreWait.setVisibility(showPreWait ? VISIBLE : GONE);
        if (showPreWait) {
            loadPreWaitAnim();
        } else {
            mPreWait.clearAnimation();
            if (mPreWaitAnimator != null)
                mPreWaitAnimator.cancel();
        }
        // The pause and download views appear only with a player that is paused and not preparing.
        // Otherwise they become INVISIBLE and keep their layout space.
        if (mPlayer != null && !mPlayer.isPlaying() && !showPreWait) {
            Log.d("tag", "qqqqqq  显示  mPlayer.isPlaying():" + mPlayer.isPlaying() + "  showPreWait:" + showPreWait);
            setVisibility(VISIBLE);
            mPauseButton.setVisibility(VISIBLE);
            downCodeView.setVisibility(VISIBLE);
        } else {
            Log.d("tag", "qqqqqq  隐藏  mPlayer.isPlaying():" + (mPlayer != null ? mPlayer.isPlaying() : "null") + "showPreWait:" + showPreWait);
            mPauseButton.setVisibility(INVISIBLE);
            downCodeView.setVisibility(INVISIBLE);
        }
    }

    @Override
    protected void onKeyOkPress() {
        mPauseButton.setSelected(true);
    }

    @Override
    protected void onKeyOkRelease() {
        mPauseButton.setSelected(false);
    }

    @Override
    protected void onKeyLeftPress() {
    }

    @Override
    protected void onKeyLeftRelease() {
    }

    @Override
    protected void onKeyRightPress() {
    }

    @Override
    protected void onKeyRightRelease() {
    }

    @Override
    protected void onSeekBegin(int duration, int position) {
        super.onSeekBegin(duration, position);
        showSeekTo(duration, position);
    }

    @Override
    protected void onSeekChange(int duration, int position) {
        showSeekTo(duration, position);
    }

    private void showSeekTo(int duration, int position) {
        mSeekTo.setVisibility(VISIBLE);
        if (duration > 0) {
            mSeekTo.setText(new Formatter().format("%02d:%02d", (position / 1000 / 60), (position / 1000) % 60).toString());
            // Centres the label over the thumb. With a bar left of 40, width 1000, position 60000
            // of 240000 and a label 80 wide, the offset is 40 + 250 − 40 = 250. The label text and
            // position are left unchanged when the duration is not positive.
            ViewCompat.setTranslationX(mSeekTo, mProgress.getLeft() + (long) position * mProgress.getMeasuredWidth() / duration - mSeekTo.getMeasuredWidth() / 2);
        }
    }

    @Override
    protected void onSeekEnd() {
        super.onSeekEnd();
        mSeekTo.setVisibility(INVISIBLE);
    }

    @Override
    protected void onSetSpeed(int speed, int avg) {
        super.onSetSpeed(speed, avg);
        // Groups thousands in the default locale, so 12345 shows as "12,345KB/s" in an English
        // locale.
        DecimalFormat df = new DecimalFormat("#,###");
        mSpeed.setText(df.format(speed) + "KB/s");
    }

    @Override
    protected void onBufferingStart() {
        super.onBufferingStart();
        mSpeed.setVisibility(VISIBLE);
        // Resets the wheel text at each buffering start so an earlier reading is not shown before
        // onSetSpeed reports again.
        mSpeed.setText("0KB/s");
    }

    @Override
    protected void onUpdateBuffering(int percent) {
        super.onUpdateBuffering(percent);
    }

    @Override
    protected void setVideoInfo() {
        super.setVideoInfo();
        if (mVideoTitle != null) {
            if (mNextTitle != null) {
                // In the RequestUrl state the title is prefixed with the next-video string, in any
                // other state with the playing string.
                mNextTitle.setText(getContext().getString(mPreparing == PrepareState.RequestUrl ? R.string.player_next_video : R.string.player_playing) + mVideoTitle);
            }
            if (mTitle != null) {
                mTitle.setText(mVideoTitle);
            }
        }
    }

    @Override
    protected void onPrepared() {
        super.onPrepared();
        // Shows the controls for the base default timeout, then announces the start on the
        // EventBus.
        show(sDefaultTimeout);
        EventBus.getDefault().post(new MediaController.EventStart());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onEnd() {
        super.onEnd();
        EventBus.getDefault().post(new MediaController.EventEnd());
        android.util.Log.i("aaaaaaaaaaaa","onend");
    }

    @Override
    protected void onBufferingEnd() {
        super.onBufferingEnd();
        mSpeed.setVisibility(GONE);
    }

    @Override
    protected void doPauseResume() {
        if (mPlayer == null) {
            // With no player attached, playback is requested through the EventBus as position -1
            // and no clarity instead of toggling pause.
            EventBus.getDefault().post(new MediaController.EventPlay(-1, null));
        } else {
            super.doPauseResume();
        }
    }

    public void setSeekFocus(boolean seekFocus) {
        this.seekFocus = seekFocus;
        // Only a focusable progress bar can receive D-pad focus.
        mProgress.setFocusable(seekFocus);
    }

}
