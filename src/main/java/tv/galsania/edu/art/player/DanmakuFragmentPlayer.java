/*
 * Plays video with a scrolling comment (danmaku) overlay drawn by DanmakuFlameMaster's
 * DanmakuSurfaceView. When the media is prepared, onMediaPrepared requests the comment list for
 * the current video. The result listener hands it to prepareDanmaku, which builds a parser and
 * prepares the view, and the view's prepared callback starts drawing. mPaused records the player's
 * state between calls, so an overlay that becomes ready late still matches the player. The media
 * callbacks pause, resume, seek, stop or release the overlay, and a broadcast receiver uploads new
 * comments and draws them at once.
 */
package tv.galsania.edu.art.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDisplayer;
import master.flame.danmaku.danmaku.model.android.DanmakuGlobalConfig;
import master.flame.danmaku.danmaku.parser.DanmakuFactory;
import master.flame.danmaku.ui.widget.DanmakuSurfaceView;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.activity.CoursePlayerActivity;
import tv.galsania.edu.art.struct.base.StructStatusBase;
import tv.galsania.edu.art.struct.impl.StructAddBarrage;
import tv.galsania.edu.art.struct.impl.StructBarrage;
import tv.galsania.edu.art.struct.impl.StructCourse;
import tv.galsania.edu.art.util.DataStore;
import tv.galsania.edu.art.util.Log;

public class DanmakuFragmentPlayer extends FragmentPlayer {
    private static final String TAG = DanmakuFragmentPlayer.class.getName();
    DanmakuSurfaceView mDanmakuView;
    private MyDanmakuParser mParser;
    /**
     * True when the overlay should be held still; the prepared callback reads it because
     * preparation finishes asynchronously after the media state may have changed.
     */
    private boolean mPaused;
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mDanmakuView = (DanmakuSurfaceView) view.findViewById(R.id.danmaku);
        super.onViewCreated(view, savedInstanceState);
        mDanmakuView.setOnClickListener(null);
        // A non-clickable overlay lets taps reach the views beneath it.
        mDanmakuView.setClickable(false);

        // Stroke style with a 3px outline
        DanmakuGlobalConfig.DEFAULT.setDanmakuStyle(IDisplayer.DANMAKU_STYLE_STROKEN, 3);
        if (mDanmakuView != null) {
            mDanmakuView.setCallback(new DrawHandler.Callback() {
                @Override
                public void prepared() {
                    Log.v(TAG, "Danmaku prepared, then start");
                    mDanmakuView.start();
                    // Starts first, then pauses, so an overlay prepared during pause or buffering
                    // is ready but frozen.
                    if (mPaused) {
                        mDanmakuView.pause();
                    }
                }

                @Override
                public void updateTimer(DanmakuTimer timer) {
                }
            });
            mDanmakuView.showFPS(false);
            mDanmakuView.enableDanmakuDrawingCache(true);
        }
        // The overlay's initial visibility follows the stored barrage setting.
        if (DataStore.getInstance().getBarrageStatus()) {
            mDanmakuView.show();
        } else {
            mDanmakuView.hide();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tv.galsania.edu.art.SEND_BARRAGE");
        // Only senders holding the app's own signature permission (its HttpServer) reach it.
        getActivity().registerReceiver(mReceiverBarrage, intentFilter,
                "tv.galsania.edu.art.permission.SEND_BARRAGE", null);
    }

    @Override
    public void onDestroyView() {
        // Unregisters first so no barrage broadcast reaches a view being released. The callback is
        // cleared so the prepared callback cannot start it afterwards.
        getActivity().unregisterReceiver(mReceiverBarrage);
        mDanmakuView.setCallback(null);
        super.onDestroyView();
        if (mDanmakuView != null) {
            mDanmakuView.release();
        }
    }

    public void prepareDanmaku(StructBarrage structBarrage) {
        // Each call replaces the parser; a non-null mParser is what the other callbacks and the
        // receiver treat as comments being loaded.
        mParser = new MyDanmakuParser();
        mParser.load(new DataSource(structBarrage));
        mDanmakuView.prepare(mParser);

        // Runs only when the player is playing and not buffering. Otherwise it pauses now if the
        // view is already prepared, or leaves the pause to the prepared callback.
        if (mCallback.isPlaying() && !mCallback.isBuffering()) {
            mPaused = false;
        } else {
            mPaused = true;
            if (mDanmakuView.isPrepared()) {
                mDanmakuView.pause();
            }
        }
    }

    @Override
    protected void onBarrageSwitch(boolean on) {
        if (on) {
            mDanmakuView.show();
        } else {
            mDanmakuView.hide();
        }
    }

    @Override
    protected void onMediaPause() {
        // Without a loaded parser there is nothing to pause and mPaused is left unchanged.
        if (mParser != null) {
            if (mDanmakuView.isPrepared()) {
                mDanmakuView.pause();
            }
            mPaused = true;
        }
    }

    @Override
    protected void onMediaStart() {
        if (mParser != null) {
            if (mDanmakuView.isPrepared()) {
                // Seeks to the player's current position before resuming, so comments line up
                // after the pause.
                mDanmakuView.seekTo((long) mCallback.getCurrentPosition());
                mDanmakuView.resume();
            }
            mPaused = false;
        }
    }

    @Override
    protected void onMediaStop() {
        if (mDanmakuView.isPrepared()) {
            mDanmakuView.stop();
        }
        // Clearing the parser makes the receiver ignore new barrages until comments are loaded
        // again.
        mParser = null;
    }

    @Override
    protected void onMediaCompletion() {
        // Any exception from release is printed, and the parser is still cleared.
        try {
            mDanmakuView.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mParser = null;
    }

    @Override
    protected void onMediaInterrupted() {
        mDanmakuView.release();
        mParser = null;
    }

    @Override
    protected void onMediaBufferingStart() {
        Log.v(TAG, "buffering start, then pause");
        try {
            mPaused = true;
            if (mDanmakuView.isPrepared()) {
                mDanmakuView.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onMediaBufferingEnd() {
        Log.v(TAG, "buffering end, then resume");
        try {
            mPaused = false;
            if (mDanmakuView.isPrepared()) {
                mDanmakuView.resume();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onMediaSeekComplete(int position) {
        if (mDanmakuView.isPrepared()) {
            mDanmakuView.seekTo((long) position);
            // Keeps the overlay still after a seek made while the player is paused.
            if (getPlayer().isPaused()) {
                mPaused = true;
                mDanmakuView.pause();
            }
        }
    }

    @Override
    protected void onMediaPrepared(int position, int duration) {
        StructCourse structCourse = ((CoursePlayerActivity) getActivity()).mStructCourse;
        if (structCourse != null && structCourse.mBean != null) {
            // position is used as the index into the course's video list. The request covers the
            // whole video, from 0 to duration.
            StructCourse.StructBean.DataBean.VideoBean videoBean = structCourse.mBean.data.video_list.get(position);
            StructBarrage structBarrage = new StructBarrage();
            structBarrage.setContent(videoBean.video_id, 0, duration);
            structBarrage.addOnResultListener(mOnResultListener);
            structBarrage.request();
        }
    }

    @Override
    protected void onSendBarrage() {
    }

    BroadcastReceiver mReceiverBarrage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("tv.galsania.edu.art.SEND_BARRAGE")) {
                String barrage = intent.getStringExtra("barrage");
                StructCourse structCourse = ((CoursePlayerActivity) getActivity()).mStructCourse;
                Log.v("DanmakuFragmentPlayer", "begin send barrage, mParser=" + (mParser == null ? "null" : "true"));
                // A barrage is sent only with course data and loaded comments; without them the
                // broadcast is dropped.
                if (structCourse != null && structCourse.mBean != null && mParser != null) {
                    StructAddBarrage structAddBarrage = new StructAddBarrage();
                    structAddBarrage.setContent(structCourse.mBean.data.video_list.get(getPlayer().getVideoIndex()).video_id,
                            Uri.encode(barrage), mCallback.getCurrentPosition());
                    structAddBarrage.request();
                    Log.v("DanmakuFragmentPlayer", "send barrage");

                    BaseDanmaku danmaku = DanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
                    danmaku.text = barrage;
                    // Scheduled 200 ms after the overlay's current time, and drawn locally without
                    // waiting for the upload.
                    danmaku.time = mDanmakuView.getCurrentTime() + 200;
                    // Size scales with display density: density 2.0 gives 64 × 1.4 = 89.6, and
                    // density 1.5 gives 57.6.
                    danmaku.textSize = 64 * (mParser.getDisplayer().getDensity() - 0.6f);
                    danmaku.textColor = Color.WHITE;
                    danmaku.textShadowColor = 0xFFE36500;
                    mDanmakuView.addDanmaku(danmaku);
                }
            }
        }
    };

    private StructStatusBase.OnResultListener mOnResultListener = new StructStatusBase.OnResultListener() {
        @Override
        public void onResult(StructStatusBase struct, StructStatusBase.StructResult structResult, String s) {
            // Only barrage results prepare the overlay. The listener detaches after the first one,
            // so each request prepares it once.
            if (struct instanceof StructBarrage) {
                StructBarrage structBarrage = (StructBarrage) struct;
                prepareDanmaku(structBarrage);
                struct.removeOnResultListener(this);
            }
        }
    };
}
