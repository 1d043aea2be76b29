/*
 * Binds the views of the TV controller layout and drives them from the hooks of MediaControllerTv.
 * It fills a progress bar counted in thousandths and an mm:ss time label, moves a seek label along
 * the bar, and shows a speed wheel while buffering. A waiting bar with a sliding dot shows while
 * the URL is requested or playback is being prepared. The top and bottom bars slide off their
 * edges on hide and back on show. Playback milestones go out on the default EventBus as
 * EventStart, EventEnd and EventPlay. The other hooks use the views bound in findControllerView,
 * most of them without null checks.
 */
package tv.galsania.edu.art.player;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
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
import java.util.Formatter;

import tv.galsania.edu.art.R;

public class MediaController extends MediaControllerTv {
    View mControlTop;
    View mControlBottom;
    TextView mTitle;
    TextView mNextTitle;
    TextView mSeekTo;
    ProgressWheel mSpeed;
    TextView mTime;
    ImageView mLoading;
    /**
     * Dot that loadPreWaitAnim slides across its parent, while mControlPreWait is the block shown
     * or hidden around it.
     */
    private View mPreWait;
    View mControlPreWait;
    private View downCodeView;
    private TextView preTitle;
    /**
     * The slide that is running now, kept so that a new start or the end of the wait can cancel
     * it.
     */
    private ObjectAnimator mPreWaitAnimator;
    private boolean seekFocus=false;

    public MediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
}

    public MediaController(Context context) {
        super(context);
    }

    @Override
    protected void findControllerView(View v) {
        mPauseButton = (ImageView) v.findViewById(R.id.state);
        mProgress = (ProgressBar) v.findViewById(R.id.progress);
        mTime = (TextView) v.findViewById(R.id.time);
        mControlTop = v.findViewById(R.id.control_top);
        mControlBottom = v.findViewById(R.id.control_bottom);
        mTitle = (TextView) v.findViewById(R.id.title);
        mSeekTo = (TextView) v.findViewById(R.id.seekto);
        mSpeed = (ProgressWheel) v.findViewById(R.id.speed);
        // The wheel spins from the moment it is bound, and the buffering hooks only show or hide
        // it.
        mSpeed.spin();
        mControlPreWait = v.findViewById(R.id.control_pre_wait);
        mNextTitle = (TextView) v.findViewById(R.id.player_next_title);
        mPreWait = v.findViewById(R.id.pre_wait);
        downCodeView = v.findViewById(R.id.download);
        // The same player_next_title view is bound here and to mNextTitle, so setPreTitle and
        // setVideoInfo both write the same text.
        preTitle = (TextView) v.findViewById(R.id.player_next_title);
    }

    public void setPreTitle(String title) {
        if (preTitle != null)
            preTitle.setText(title);
    }

    public void setTitle(String title) {
        if (mTitle != null)
            mTitle.setText(title);
    }

    /**
     * 加载圆点动画效果
     */
    public void loadPreWaitAnim() {
        // Posted to the parent so that its width is measured; before layout getWidth() is 0 and
        // the dot would not move. It takes the place of the slide started before, unless the wait
        // has ended by then.
        final ViewGroup parent = (ViewGroup) mPreWait.getParent();
        parent.post(new Runnable() {
            @Override
            public void run() {
                if (mPreWaitAnimator != null)
                    mPreWaitAnimator.cancel();
                if (!isPreWaitShowing())
                    return;
                PropertyValuesHolder pvf = PropertyValuesHolder
                        .ofFloat("translationX", 0, parent.getWidth());
                ObjectAnimator animator = ObjectAnimator
                        .ofPropertyValuesHolder(mPreWait, pvf);
                // Slides the wait dot from 0 to the parent's full width every 2 s, restarting
                // until updatePausePlay cancels it as the wait ends.
                animator.setRepeatMode(ObjectAnimator.RESTART);
                animator.setRepeatCount(ObjectAnimator.INFINITE);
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
            // Progress is kept in thousandths of the duration, and onShowProgress scales positions
            // to this maximum.
            mProgress.setMax(1000);
            // Only a SeekBar takes seek input, so a plain ProgressBar only displays progress.
            if (mProgress instanceof SeekBar) {
                SeekBar seeker = (SeekBar) mProgress;
                seeker.setOnSeekBarChangeListener(new OnSeekListener());
            }
        }
    }

    /**
     * Casts the progress view, so the layout must use a PlayerSeekBar for it before points can be
     * set.
     */
    public void setPoints(int[] points){
        ((PlayerSeekBar)mProgress).setPoints(points);
    }

    @Override
    protected void onInitedLayout() {
        super.onInitedLayout();
        // Runs the hide path first so the controller starts from its hidden state, then shows it.
        hide();
        show();
    }

    @Override
    protected int getLayoutId(boolean land) {
        // The same layout serves both orientations, and land is not read.
        return R.layout.tv_controller_layout;
    }

    @Override
    protected void onShowProgress(int duration, int position, int percentage) {
        if (duration > 0) {
            // The cast to long keeps position × 1000 from overflowing int past about 2,147,483 ms;
            // for example, 30,000 of 120,000 ms gives 250.
            mProgress.setProgress((int) ((long) position * mProgress.getMax() / duration));
        } else {
            // A zero or unknown duration would divide by zero, so the bar is emptied instead.
            mProgress.setProgress(0);
        }
        // Minutes are not wrapped into hours: 125,000 ms reads 02:05 and 3,725,000 ms reads 62:05.
        mTime.setText(
                new Formatter().format("%02d:%02d / %02d:%02d", position / 1000 / 60,
                        position / 1000 % 60, duration / 1000 / 60, duration / 1000 % 60).toString());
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
        // Moves each bar by its own measured height, up for the top bar and down for the bottom
        // bar, so both leave the screen edges.
        ViewCompat.animate(mControlTop).translationY(-mControlTop.getMeasuredHeight()).start();
        ViewCompat.animate(mControlBottom).translationY(mControlBottom.getMeasuredHeight()).start();
    }

    @Override
    protected void onHideImmediately() {
        super.onHideImmediately();
        // Sets the same end positions as onHide, but at once and without animation.
        ViewCompat.setTranslationY(mControlTop, -mControlTop.getMeasuredHeight());
        ViewCompat.setTranslationY(mControlBottom, mControlBottom.getMeasuredHeight());
    }

    /**
     * Posted on the default EventBus from onPrepared.
     */
    public static class EventStart {

    }

    /**
     * Posted on the default EventBus from onEnd.
     */
    public static class EventEnd {

    }

    /**
     * Posted from doPauseResume with position -1 and a null clarity when there is no player to
     * resume.
     */
    public static class EventPlay {
        public int position;
        public String clarity;

        public EventPlay(int position, String clarity) {
            this.position = position;
            this.clarity = clarity;
        }
    }

    public boolean isPreWaitShowing() {
        // Only the RequestUrl and PreparePlay states count as waiting, and every other state hides
        // the waiting bar.
        return mPreparing == PrepareState.RequestUrl || mPreparing == PrepareState.PreparePlay;
    }

    @Override
    protected void updatePausePlay() {
        boolean showPreWait = isPreWaitShowing();
        mControlPreWait.setVisibility(showPreWait ? VISIBLE : GONE);
        if (showPreWait) {
            loadPreWaitAnim();
        } else {
            // clearAnimation clears only a view Animation, so the ObjectAnimator slide is
            // cancelled separately as well.
            mPreWait.clearAnimation();
            if (mPreWaitAnimator != null)
                mPreWaitAnimator.cancel();
        }
        // The pause and download icons show only with a player that is not playing and not
        // waiting, and that case also makes the whole controller visible. With no player, both
        // icons are hidden.
        if (mPlayer != null && !mPlayer.isPlaying() && !showPreWait) {
            setVisibility(View.VISIBLE);
            mPauseButton.setVisibility(View.VISIBLE);
            downCodeView.setVisibility(View.VISIBLE);
        } else {
            mPauseButton.setVisibility(View.INVISIBLE);
            downCodeView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onKeyOkPress() {
        // Keeps the pause icon selected while OK is held down, as press feedback.
        mPauseButton.setSelected(true);
    }

    @Override
    protected void onKeyOkRelease() {
        mPauseButton.setSelected(false);
    }

    /**
     * Left and right keys do nothing here, and super is not called, so no base handling runs for
     * them.
     */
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
        // Unlike onSeekChange, the start of a seek also runs the base handling before the label
        // appears.
        super.onSeekBegin(duration, position);
        showSeekTo(duration, position);
    }

    @Override
    protected void onSeekChange(int duration, int position) {
        showSeekTo(duration, position);
    }

    private void showSeekTo(int duration, int position) {
        mSeekTo.setVisibility(View.VISIBLE);
        // With no duration, the label is made visible but keeps its old text and place.
        if (duration > 0) {
            mSeekTo.setText(new Formatter().format("%02d:%02d", position / 1000 / 60,
                    position / 1000 % 60).toString());
            // Centres the label over the seek point. With a progress left of 100, a width of 1000,
            // 30,000 of 120,000 ms and a label 80 wide, it gives 100 + 250 − 40 = 310.
            ViewCompat.setTranslationX(mSeekTo, mProgress.getLeft()
                    + (long) position * mProgress.getMeasuredWidth() / duration
                    - mSeekTo.getMeasuredWidth() / 2);
        }
    }

    @Override
    protected void onSeekEnd() {
        super.onSeekEnd();
        // INVISIBLE keeps the label's space, so the layout does not shift when seeking ends.
        mSeekTo.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onSetSpeed(int speed, int avg) {
        super.onSetSpeed(speed, avg);
        // Groups thousands with the locale's separator, so 12345 becomes 12,345KB/s.
        DecimalFormat df = new DecimalFormat("#,###");
        mSpeed.setText(df.format(speed) + "KB/s");
    }

    @Override
    protected void onBufferingStart() {
        super.onBufferingStart();
        mSpeed.setVisibility(View.VISIBLE);
        // Starts from zero until the first onSetSpeed reports a rate, and onBufferingEnd hides the
        // wheel again.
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
                // While the URL is being requested the title gets the next-video prefix; in any
                // other state it gets the now-playing prefix.
                mNextTitle.setText((mPreparing == PrepareState.RequestUrl ? getContext().getString(R.string.player_next_video)
                        : getContext().getString(R.string.player_playing)) + mVideoTitle);
            }
            if (mTitle != null) {
                mTitle.setText(mVideoTitle);
            }
        }
    }

    @Override
    protected void onPrepared() {
        super.onPrepared();
        // Shows the controls for the default timeout once playback is ready, then tells
        // subscribers that playback has started.
        show(sDefaultTimeout);
        EventBus.getDefault().post(new EventStart());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onEnd() {
        super.onEnd();
        EventBus.getDefault().post(new EventEnd());
        Log.i("aaaaaaaaaaaa","onend");
    }

    @Override
    protected void onBufferingEnd() {
        super.onBufferingEnd();
        mSpeed.setVisibility(View.GONE);
    }

    @Override
    protected void doPauseResume() {
        // Without a player there is nothing to pause or resume, so subscribers are asked to start
        // playback instead.
        if (mPlayer == null) {
            EventBus.getDefault().post(new EventPlay(-1, null));
        } else {
            super.doPauseResume();
        }
    }

    public void setSeekFocus(boolean seekFocus) {
        this.seekFocus = seekFocus;
        // The progress bar can take D-pad focus only while this is true.
        mProgress.setFocusable(seekFocus);
    }
}
