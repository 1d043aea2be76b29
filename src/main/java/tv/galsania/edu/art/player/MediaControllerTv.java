/*
 * Holds the pause button and progress bar that subclasses bind, and makes the controller the pause
 * button's click handler. A click toggles playback through doPauseResume before updatePausePlay
 * redraws the icons, so the redraw sees the new state. setEnabled applies the flag to both
 * widgets, then calls disableUnsupportedButtons, which turns pause off again for a player that
 * cannot pause.
 */
package tv.galsania.edu.art.player;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class MediaControllerTv extends MediaControllerBase implements View.OnClickListener {
    protected ImageView mPauseButton;
    protected ProgressBar mProgress;

    public MediaControllerTv(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public MediaControllerTv(Context context) {
        super(context);
    }

    protected void initControllerView() {
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (mPauseButton != null) {
            mPauseButton.setEnabled(enabled);
        }
        if (mProgress != null) {
            mProgress.setEnabled(enabled);
        }
        disableUnsupportedButtons();
        super.setEnabled(enabled);
    }

    protected void disableUnsupportedButtons() {
        // Without a player, the button keeps the state that setEnabled gave it.
        if (mPlayer == null) {
            return;
        }
        try {
            if (mPauseButton != null && !mPlayer.canPause()) {
                mPauseButton.setEnabled(false);
            }
        } catch (IncompatibleClassChangeError ex) {
            // Player without canPause(): leave the button enabled.
        }
    }

    public void onClick(View v) {
        if (v == mPauseButton) {
            doPauseResume();
            Log.d("tag","qqqqqq  点击");
            updatePausePlay();
        }
    }

}
