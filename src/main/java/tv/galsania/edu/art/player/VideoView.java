package tv.galsania.edu.art.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * The IjkVideoView for callers with android.media.MediaPlayer listeners and a MediaControllerBase. The
 * listeners are given no MediaPlayer (null): the player is the IjkVideoView's own.
 */
public class VideoView extends IjkVideoView {

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaController(MediaControllerBase controller) {
        useController(controller);
    }

    public void setOnCompletionListener(final MediaPlayer.OnCompletionListener l) {
        setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                l.onCompletion(null);
            }
        });
    }

    public void setOnInfoListener(final MediaPlayer.OnInfoListener l) {
        setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                return l.onInfo(null, what, extra);
            }
        });
    }

    public void setOnPreparedListener(final MediaPlayer.OnPreparedListener l) {
        setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                l.onPrepared(null);
            }
        });
    }
}
