// Stand-in for DanmakuFlameMaster's master.flame.danmaku.ui.widget.DanmakuSurfaceView (not served by
// any registry): a plain View that keeps the barrage items with their times and a play clock, and
// draws nothing.
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDisplayer;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public class DanmakuSurfaceView extends View {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final DanmakuTimer mTimer = new DanmakuTimer();
    private final List<BaseDanmaku> mDanmakus = new ArrayList<BaseDanmaku>();
    private DrawHandler.Callback mCallback;
    private boolean mPrepared;
    // The clock: mBaseTime ms had passed when it last started running at mStartedAt (uptime).
    private boolean mRunning;
    private long mBaseTime;
    private long mStartedAt;

    private final Runnable mPreparedRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCallback != null) {
                mCallback.prepared();
            }
        }
    };

    public DanmakuSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(DrawHandler.Callback callback) {
        mCallback = callback;
    }

    public void showFPS(boolean show) {
        // Nothing is drawn, so there is no frame rate to show.
    }

    public void enableDanmakuDrawingCache(boolean enable) {
        // Nothing is drawn, so there is nothing to cache.
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(INVISIBLE);
    }

    /** Parses the items now and reports prepared() on the main thread. */
    public void prepare(BaseDanmakuParser parser) {
        final float density = getResources().getDisplayMetrics().density;
        final int width = getWidth();
        parser.setDisplayer(new IDisplayer() {
            @Override
            public float getDensity() {
                return density;
            }

            @Override
            public int getWidth() {
                return width;
            }
        });
        parser.setTimer(mTimer);
        mDanmakus.clear();
        mDanmakus.addAll(parser.getDanmakus().getItems());
        mRunning = false;
        mBaseTime = 0;
        mPrepared = true;
        mHandler.removeCallbacks(mPreparedRunnable);
        mHandler.post(mPreparedRunnable);
    }

    public boolean isPrepared() {
        return mPrepared;
    }

    public void start() {
        mBaseTime = 0;
        mStartedAt = SystemClock.uptimeMillis();
        mRunning = true;
    }

    public void pause() {
        mBaseTime = getCurrentTime();
        mRunning = false;
    }

    public void resume() {
        if (!mRunning) {
            mStartedAt = SystemClock.uptimeMillis();
            mRunning = true;
        }
    }

    public void stop() {
        pause();
        mPrepared = false;
    }

    public void release() {
        stop();
        mHandler.removeCallbacks(mPreparedRunnable);
        mDanmakus.clear();
    }

    public void seekTo(Long ms) {
        mBaseTime = ms;
        mStartedAt = SystemClock.uptimeMillis();
    }

    public long getCurrentTime() {
        return mRunning ? mBaseTime + SystemClock.uptimeMillis() - mStartedAt : mBaseTime;
    }

    public void addDanmaku(BaseDanmaku item) {
        mDanmakus.add(item);
    }

    /** The items kept, in the order they were given (read by tests). */
    public List<BaseDanmaku> getDanmakus() {
        return new ArrayList<BaseDanmaku>(mDanmakus);
    }
}
