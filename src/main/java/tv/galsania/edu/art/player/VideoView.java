package tv.galsania.edu.art.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.MediaController.MediaPlayerControl;

/**
 * Skeleton, to be completed: a video view driving android.media.MediaPlayer, controlled by a
 * MediaControllerBase.
 */
public class VideoView extends SurfaceView implements MediaPlayerControl {

    private MediaControllerBase mMediaController;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaController(MediaControllerBase controller) {
        mMediaController = controller;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
        mOnInfoListener = l;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setVideoPath(String path) {
    }

    public void stopPlayback() {
    }

    public boolean isPaused() {
        return false;
    }

    @Override
    public void start() {
    }

    @Override
    public void pause() {
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        return 0;
    }

    @Override
    public void seekTo(int pos) {
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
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
