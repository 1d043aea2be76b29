/*
 * Plays one video path at a time through an IjkMediaPlayer and keeps a media controller in step
 * with it. Two fields drive this: mCurrentState follows what the player has reported, and
 * mTargetState records what callers asked for. This lets start, pause and seekTo be called before
 * preparation ends and take effect in onPrepared. setVideoPath drops any old player and opens a
 * new one at once, while the surface callback attaches or detaches the display on its own, so
 * either may come first. Player callbacks update the state, then tell the controller, then the
 * caller's listeners.
 */
package tv.galsania.edu.art.player;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController.MediaPlayerControl;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * A video view hosting an IjkMediaPlayer on a SurfaceView, controlled by a MediaControllerBase (an
 * IMediaController is also given the anchor). The player is opened as soon as a path is set; the
 * surface is handed to it whenever it exists. VideoView is the same view for MediaPlayer listeners.
 */
public class IjkVideoView extends FrameLayout implements MediaPlayerControl {

    /**
     * Uses the runtime class, so subclasses log under their own name.
     */
    private final String TAG = getClass().getSimpleName();

    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    /**
     * Last state the player reached. Only PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED count
     * as playback states in which the player is driven directly.
     */
    private int mCurrentState = STATE_IDLE;
    /**
     * State callers asked for. In onPrepared only STATE_PLAYING matters: it triggers an automatic
     * start.
     */
    private int mTargetState = STATE_IDLE;

    private String mPath;
    private IMediaPlayer mMediaPlayer;
    private SurfaceHolder mSurfaceHolder;
    /**
     * Position in ms kept until the player is prepared. 0 means no seek is pending.
     */
    private int mSeekWhenPrepared;
    private int mCurrentBufferPercentage;

    private MediaControllerBase mMediaController;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnInfoListener mOnInfoListener;
    private IMediaPlayer.OnPreparedListener mOnPreparedListener;

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(mSHCallback);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setMediaController(IMediaController controller) {
        // The controller must also be a MediaControllerBase, or this cast throws
        // ClassCastException.
        useController((MediaControllerBase) controller);
    }

    protected void useController(MediaControllerBase controller) {
        // The outgoing controller is hidden, so a replaced controller does not stay on screen.
        if (mMediaController != null) {
            mMediaController.hide();
        }
        mMediaController = controller;
        attachMediaController();
    }

    private void attachMediaController() {
        // This is called from both useController and openVideo, so controller and player may be
        // set in either order, and it does nothing until both exist. The anchor is the parent view
        // if there is one, otherwise this view. While preparing, the controller is left disabled
        // until onPrepared enables it.
        if (mMediaPlayer != null && mMediaController != null) {
            mMediaController.setMediaPlayer(this);
            if (mMediaController instanceof IMediaController) {
                ((IMediaController) mMediaController).setAnchorView(getParent() instanceof View ? (View) getParent() : this);
            }
            mMediaController.setEnabled(isInPlaybackState());
        }
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        mOnInfoListener = l;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setVideoPath(String path) {
        mPath = path;
        // Clears a pending seek, so a position asked for the previous video does not carry over.
        // mTargetState is kept: after start(), a newly set path plays as soon as it is prepared.
        mSeekWhenPrepared = 0;
        openVideo();
        if (mMediaController != null) {
            mMediaController.onSetVideo(path);
        }
        requestLayout();
        invalidate();
    }

    private void openVideo() {
        if (mPath == null) {
            return;
        }
        // Drops the previous player but keeps mTargetState.
        release(false);
        try {
            mMediaPlayer = new IjkMediaPlayer();
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
            mMediaPlayer.setOnInfoListener(mInfoListener);
            mMediaPlayer.setOnErrorListener(mErrorListener);
            mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
            mCurrentBufferPercentage = 0;
            mMediaPlayer.setDataSource(mPath);
            // Without a surface yet, surfaceCreated hands the display to the player later.
            if (mSurfaceHolder != null) {
                mMediaPlayer.setDisplay(mSurfaceHolder);
            }
            mMediaPlayer.prepareAsync();
            mCurrentState = STATE_PREPARING;
            attachMediaController();
        } catch (IOException | IllegalArgumentException | IllegalStateException ex) {
            Log.w(TAG, "Unable to open content: " + mPath, ex);
            // Both states become STATE_ERROR, so start, pause and seekTo leave the player alone
            // until a new path is opened.
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
        }
    }

    private IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            // The state is set first, so seekTo and start below act on the player directly.
            // Example: setVideoPath, then seekTo(30000) and start() while preparing. seekTo stores
            // 30000 and start sets the target; here the player seeks to 30000, starts, and the
            // controller is shown.
            mCurrentState = STATE_PREPARED;
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mMediaPlayer);
            }
            if (mMediaController != null) {
                mMediaController.setEnabled(true);
                mMediaController.onPrepared();
            }
            if (mSeekWhenPrepared != 0) {
                seekTo(mSeekWhenPrepared);
            }
            if (mTargetState == STATE_PLAYING) {
                start();
                if (mMediaController != null) {
                    mMediaController.show();
                }
            }
        }
    };

    private IMediaPlayer.OnCompletionListener mCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            // PLAYBACK_COMPLETED still counts as a playback state, so start() can run the player
            // again. The controller gets onEnd before it is hidden.
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            mTargetState = STATE_PLAYBACK_COMPLETED;
            if (mMediaController != null) {
                mMediaController.onEnd();
                mMediaController.hide();
            }
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mMediaPlayer);
            }
        }
    };

    private IMediaPlayer.OnInfoListener mInfoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            if (mMediaController != null) {
                if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    mMediaController.onBufferingStart();
                } else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    mMediaController.onBufferingEnd();
                }
            }
            // Buffering start and end reach the controller in any case. The return value is that
            // of the caller's listener, or false when none is set.
            return mOnInfoListener != null && mOnInfoListener.onInfo(mp, what, extra);
        }
    };

    private IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            Log.w(TAG, "Error: " + what + "," + extra);
            // Both states are set to STATE_ERROR. Returning true reports the error to the player
            // as handled.
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            if (mMediaController != null) {
                mMediaController.hide();
            }
            return true;
        }
    };

    private IMediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new IMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            // Kept so getBufferPercentage can answer without asking the player.
            mCurrentBufferPercentage = percent;
            if (mMediaController != null) {
                mMediaController.onUpdateBuffering(percent);
            }
        }
    };

    private SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The holder is kept for players opened later. A player that already exists gets the
            // display now.
            mSurfaceHolder = holder;
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The player is detached from the destroyed surface but not released. surfaceCreated
            // attaches the next surface to it.
            mSurfaceHolder = null;
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(null);
            }
        }
    };

    /**
     * Does nothing without a player, and resets the player before releasing it. With false
     * (reopening a path), the requested state survives. With true (stopPlayback), it is cleared,
     * so nothing starts by itself.
     */
    private void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            if (clearTargetState) {
                mTargetState = STATE_IDLE;
            }
            if (mMediaController != null) {
                mMediaController.onRelease();
            }
        }
    }

    public void stopPlayback() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
        // Clearing the target here means a start() made earlier no longer takes effect once a
        // later path is prepared.
        release(true);
    }

    /** Paused by the user, as opposed to stopped, idle or still preparing. */
    public boolean isPaused() {
        return mCurrentState == STATE_PAUSED;
    }

    private boolean isInPlaybackState() {
        // True from STATE_PREPARED onward, through playing, paused and completed. False with no
        // player, or while idle, preparing or in error.
        return mMediaPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE
                && mCurrentState != STATE_PREPARING;
    }

    @Override
    public void start() {
        if (isInPlaybackState()) {
            // Tells a resume from pause (controller gets onResume) apart from a first start or a
            // replay after completion (controller gets onStart). The target is set even outside a
            // playback state, so a start during preparation runs in onPrepared.
            boolean resume = mCurrentState == STATE_PAUSED;
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
            if (mMediaController != null) {
                if (resume) {
                    mMediaController.onResume();
                } else {
                    mMediaController.onStart();
                }
            }
        }
        mTargetState = STATE_PLAYING;
    }

    @Override
    public void pause() {
        // Pauses only a player that is actually playing. The target becomes PAUSED in any case, so
        // a pause while preparing stops onPrepared from starting playback.
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
            if (mMediaController != null) {
                mMediaController.onPause();
            }
        }
        mTargetState = STATE_PAUSED;
    }

    @Override
    public int getDuration() {
        // -1 means the duration is not known yet. Otherwise the player's long value is cut to int
        // ms.
        return isInPlaybackState() ? (int) mMediaPlayer.getDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        // 0 outside a playback state.
        return isInPlaybackState() ? (int) mMediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int pos) {
        // Outside a playback state the position is stored and applied in onPrepared. Seeking
        // directly clears any stored one.
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(pos);
            mSeekWhenPrepared = 0;
        } else {
            mSeekWhenPrepared = pos;
        }
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // 0 with no player. Otherwise the last percent from onBufferingUpdate, which openVideo
        // resets to 0.
        return mMediaPlayer != null ? mCurrentBufferPercentage : 0;
    }

    @Override
    public boolean canPause() {
        // Fixed answers: pause and seeking both ways are always offered, and the audio session id
        // is 0.
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }
}
