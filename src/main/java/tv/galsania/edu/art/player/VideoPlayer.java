/*
 * Drives a MediaPlayer on a SurfaceView through an indexed list of videos, whose count and URLs
 * come from a VideoPlayerCallback subclass, and reports timing and statistics back to that
 * callback. The surface callbacks own the player's lifetime: surfaceCreated builds the
 * MediaPlayer, starts the first play and schedules Timer tasks that post to mHandler, and
 * surfaceDestroyed cancels them and releases everything. A play request runs play(int), then the
 * callback's onRequestVideoUrl, then its setVideoUrl, then playUrl and prepareAsync, and finally
 * onPrepared, which seeks and starts; onCompletion then advances with playNext. Paused and
 * buffering time is summed in seconds from mPauseStartTime. Played seconds are counted on each
 * speed tick and sent to onSendStatistic in blocks of ACCUMULATION_TO_SEND, or when a video is
 * interrupted, stopped or completes. The callback's mDuration, completion and buffering flags are
 * state that the player reads and writes directly.
 */
package tv.galsania.edu.art.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import tv.galsania.edu.art.util.Log;

/**
 * Registers itself as each of its MediaPlayer listeners and as the surface holder callback, so all
 * player events and the surface lifecycle arrive on these methods.
 */
public class VideoPlayer implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener, MediaPlayer.OnVideoSizeChangedListener,
		SurfaceHolder.Callback {
	private static final String TAG = VideoPlayer.class.getName();

	/**
	 * Message codes for mHandler: the Timer tasks post the first two, and playUrl re-posts the
	 * third to itself while a prepare is pending.
	 */
	private static final int MSG_UPDATE_TIME = 0;
	private static final int MSG_UPDATE_SPEED = 1;
	private static final int MSG_PLAY_URL = 2;

	/**
	 * Period in milliseconds of SpeedTimeTask and also the divisor in its speed formula, so with
	 * 1000 the byte delta per tick is already a per-second rate.
	 */
	private static final int PERIOD_UPDATE_PLAY_STATISTIC = 1000;

	/**
	 * Number of counted speed ticks, about one second each, after which the handler sends a
	 * statistic of exactly this many and resets the counter.
	 */
	private static final int ACCUMULATION_TO_SEND = 30;

	private static final int SPEED_UPDATE_DURATION = 500;

	private SurfaceView mSurfaceView;

	/**
	 * True from prepareAsync until onPrepared; while set, playUrl defers itself instead of
	 * resetting the player.
	 */
	private boolean mPreparing;

	/**
	 * Set while the surface is being destroyed to suppress buffering callbacks and the automatic
	 * playNext after completion; cleared when a new valid surface arrives.
	 */
	private boolean mReadyToEnd;
	private boolean isPaused = false;  
	/**
	 * Only the first surface creation starts playback by itself; later surfaces get a fresh, idle
	 * player until play is called.
	 */
	private boolean mHasFirstPlayed = false;
	/**
	 * Built with the no-argument constructor, so it runs on the Looper of the thread that
	 * constructs this VideoPlayer; the Timer tasks post here so player and callback calls happen
	 * on that thread rather than on the Timer thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			int duration, position;
			if (mMediaPlayer != null) {
				if (msg.what == MSG_UPDATE_TIME) {
					if (mMediaPlayer.isPlaying() && !isPaused) {
						position = mMediaPlayer.getCurrentPosition();
						duration = mMediaPlayer.getDuration();

						if (duration > 0) {
							if (mCallBack != null) {
								mCallBack.onTimeChange(duration, position,
										false);
							}
						}
					}
				} else if (msg.what == MSG_UPDATE_SPEED) {
					if (mCallBack != null) {
						mCallBack.onSetSpeed((Long) msg.obj);
						// The counter rises once per tick while really playing; at 30 that tick
						// sends a 30-second block instead, e.g. ticks 1 to 30 raise it to 30 and
						// tick 31 sends and resets it to 0.
						if (mSingleAddedPlayedTime >= ACCUMULATION_TO_SEND) {
							mSingleAddedPlayedTime = 0;
							if (mMediaPlayer != null
									&& mMediaPlayer.isPlaying()) {
								mCallBack.onSendStatistic(
										mVideoIndex,
										mMediaPlayer.getDuration() / 1000,
										mCallBack.getCurrentPosition() / 1000,
										ACCUMULATION_TO_SEND);
							}
						} else if (!isPaused && !mCallBack.mIsBuffering
								&& mMediaPlayer != null
								&& mMediaPlayer.isPlaying()) {
							mSingleAddedPlayedTime++;
						}
					}
				} else if (msg.what == MSG_PLAY_URL) {
					playUrl((String) msg.obj);
				}
			}
		};
	};

	private Timer mTimer;
	private MyTimeTask mTimerTask;

	private SpeedTimeTask mTaskSpeed;
	/**
	 * Previous reading of getUidRxBytes; 0 means no baseline yet, so that tick only stores the
	 * value.
	 */
	private long mLastBytes;

	private MediaPlayer mMediaPlayer;

	private VideoPlayerCallback mCallBack;

	/**
	 * Wall-clock start of the current pause or buffering stall, in milliseconds.
	 */
	private long mPauseStartTime;
	/**
	 * Seconds spent paused or buffering on the current video; reset by playUrl and passed to
	 * onSavePosition.
	 */
	private int mAddedPauseTime;
	/**
	 * Speed ticks counted as played time since the last statistic was sent.
	 */
	private int mSingleAddedPlayedTime;

	/**
	 * Wall-clock time of the start in onPrepared; seconds elapsed since then are reported as
	 * played duration.
	 */
	private long mStartTime;

	private int mVideoIndex;

	/**
	 * Only registers for surface callbacks; the MediaPlayer itself is created in surfaceCreated.
	 */
	public VideoPlayer(SurfaceView surfaceView) {
		this.mSurfaceView = surfaceView;
		mSurfaceView.getHolder().addCallback(this);
		mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void setCallback(VideoPlayerCallback callback) {
		this.mCallBack = callback;
	}

	/**
	 * Returns true only when the callback accepted the request, and the video starts later once a
	 * URL reaches setVideoUrl. A playing or paused video is first reported and saved, and
	 * mDuration is set to 0 so the stop inside playUrl does not report it twice. If either request
	 * hook refuses, onPreRequestEnd closes the request and mVideoIndex stays as it was.
	 */
	public boolean play(int index) {
		if (mCallBack != null) {
			if (mCallBack.isPlaying() || isPaused) {
				long curTime = System.currentTimeMillis();
				if (isPaused || mCallBack.isBuffering()) {
					// Closes an open pause or stall in whole seconds, e.g. one begun 12500 ms ago
					// adds 12, since integer division drops the remainder.
					int pausedTime = (int) ((curTime - mPauseStartTime) / 1000);
					mAddedPauseTime = mAddedPauseTime + pausedTime;
				}
				if (isPaused) {
					pause();
				}
				mCallBack.onInterrupted(mVideoIndex);
				mCallBack.onSendStatistic(mVideoIndex,
						mMediaPlayer.getDuration() / 1000,
						mCallBack.getCurrentPosition() / 1000,
						mSingleAddedPlayedTime);
				mCallBack.onSavePosition(mVideoIndex,
						mMediaPlayer.getCurrentPosition() / 1000,
						mMediaPlayer.getDuration() / 1000,
						(int) ((curTime - mStartTime) / 1000), mAddedPauseTime);
				mCallBack.mDuration = 0;
				Log.v(TAG, "play index: " + index + ", stop index "
						+ mVideoIndex + " first");
			}
			Log.v(TAG, "play index " + index);
			if (mCallBack.onPreRequestStart(index)) {
				if (mCallBack.onRequestVideoUrl(index)) {
					// The index changes only once the URL request is accepted.
					mVideoIndex = index;
					return true;
				}
			}
			mCallBack.onPreRequestEnd();
		} else {
			Log.e(TAG, "no callback set");
		}
		return false;
	}

	public boolean play() {

		// Starts from the callback's initial index, 0 unless overridden.
		mVideoIndex = mCallBack.getInitIndex();
		Log.v(TAG, "play");
		return play(mVideoIndex);

	}

	public void playNext() {
		if (hasNext()) {
			Log.v(TAG, "play next");
			play(mVideoIndex + 1);
		}
	}

	public void playPrev() {
		if (hasPrev()) {
			Log.v(TAG, "play prev");
			play(mVideoIndex - 1);
		}
	}

	public boolean hasNext() {
		// E.g. with 3 videos and index 2 this gives 3 < 3, so false.
		return mVideoIndex + 1 < mCallBack.getVideoCount();
	}

	public boolean hasPrev() {
		return mVideoIndex - 1 >= 0;
	}
	
	public boolean isPaused() {
		return isPaused;
	}

	

	/**
	 * Stops the current video without releasing it, resets the pause and played counters, and
	 * begins an asynchronous prepare that ends in onPrepared or onError.
	 */
	private void playUrl(String url) {
		if (mMediaPlayer == null) {

			Log.e(TAG, "media player has not been created");

		} else {
			if (mPreparing) {

				// wait for prepare end,then play url
				mHandler.sendMessage(Message.obtain(mHandler, MSG_PLAY_URL, url));

			} else {
				// stop(false) reports the previous video if it is still playing but keeps the
				// player, which reset() then returns to the idle state that setDataSource
				// requires.
				stop(false);

				try {
					Log.v(TAG, "play url:" + url);
					isPaused=false;
					mAddedPauseTime=0;
					mSingleAddedPlayedTime=0;
					mMediaPlayer.reset();
					mMediaPlayer.setDataSource(url);
					mMediaPlayer.prepareAsync();
					mPreparing = true;
				} catch (IOException e) {
					mPreparing = false;
					e.printStackTrace();
					Log.e(TAG, "play url error");
				}
			}
		}
	}

	public int getVideoIndex() {
		return mVideoIndex;
	}

	/**
	 * Returns false when there is no player, it is already playing, or start throws because of the
	 * player's state.
	 */
	public boolean start() {

		try {
			if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
				Log.v(TAG, "start");
				mMediaPlayer.start();
				boolean wasPaused = isPaused;
				isPaused = false;
				if (mCallBack != null) {
					// Time spent buffering is counted by the buffering-end handler, so it is not
					// added here; only a pause begun by pause() is.
					if (wasPaused && !mCallBack.isBuffering()) {
						long curTime = System.currentTimeMillis();
						int pausedTime = (int) ((curTime - mPauseStartTime) / 1000);
						mAddedPauseTime = mAddedPauseTime + pausedTime;
					}
					mCallBack.onStart();
				}
				return true;
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * The pause timer is set only when no stall is open, because during buffering mPauseStartTime
	 * already holds the stall start and overwriting it would drop that time.
	 */
	public boolean pause() {
		try {
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				Log.v(TAG, "pause");
				mMediaPlayer.pause();
				isPaused = true;
				if (mCallBack != null) {
					if (!mCallBack.isBuffering()) {
						mPauseStartTime = System.currentTimeMillis();
					}
					mCallBack.onPause();
				}
				return true;
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Releases the player, which only surfaceCreated creates again.
	 */
	public boolean stop() {
		return stop(true);
	}

	/**
	 * With isRelease false the player stays usable for a following setDataSource; statistics are
	 * sent only if it was playing and play(int) has not already sent them.
	 */
	public boolean stop(boolean isRelease) {
		try {
			if (mMediaPlayer != null) {
				Log.v(TAG, "stop");
				// mDuration is 0 once this video is reported and saved, as play(int) leaves it while
				// the next URL is requested.
				if (mMediaPlayer.isPlaying() && mCallBack.mDuration != 0) {
					long curTime = System.currentTimeMillis();
					if (isPaused ||mCallBack.isBuffering()) {
						int pausedTime = (int) ((curTime - mPauseStartTime)/ 1000);
						mAddedPauseTime = mAddedPauseTime + pausedTime;
					}
					mCallBack.onSendStatistic(mVideoIndex,
							mMediaPlayer.getDuration() / 1000,
							mCallBack.getCurrentPosition() / 1000,
							mSingleAddedPlayedTime);
					mCallBack.onSavePosition(mVideoIndex,
							mMediaPlayer.getCurrentPosition() / 1000,
							mMediaPlayer.getDuration() / 1000,
							(int) ((curTime - mStartTime) / 1000), mAddedPauseTime);
					mCallBack.onStop();
					mMediaPlayer.stop();
					mCallBack.mDuration = 0;
				}
				if (isRelease) {
					release();
				}
				return true;
			}
			
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void release() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		// After release the player is null and no longer paused, and every public call checks for
		// this.
		mMediaPlayer = null;
		isPaused = false;
	}

	public void seek(int msec) {
		try {
			if (mMediaPlayer != null) {
				Log.v(TAG, "seek");
				mMediaPlayer.seekTo(msec);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Relative seek clamped to 0 through the duration, e.g. at 5000 ms with -10000 the target is
	 * 0, and at 58000 of 60000 with +5000 it is 60000.
	 */
	public void move(int msec) {
		try {
			if (mMediaPlayer != null && (mMediaPlayer.isPlaying() || isPaused)) {
				int curPos = mMediaPlayer.getCurrentPosition() + msec;

				if (curPos < 0)
					curPos = 0;

				int duration = mMediaPlayer.getDuration();
				if (curPos >= duration)
					curPos = duration;

				mMediaPlayer.seekTo(curPos);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// remove messege handler
	public void recycle() {
		// Drops pending time, speed and deferred URL messages so none runs after teardown.
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Buffering start opens a stall timer unless a pause already has one open; buffering end
		// adds the stall in whole seconds. Returning false marks the info as not handled.
		switch (what) {
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			Log.v(TAG ,"buffering start");
			if (!isPaused) {
				mPauseStartTime = System.currentTimeMillis();
			}
			if (mCallBack != null && !mReadyToEnd) {
				mCallBack.mIsBuffering = true;
				mCallBack.onBufferingStart();
			}
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			Log.v(TAG ,"buffering end");
			if (!isPaused) {
				long curTime = System.currentTimeMillis();
				int pausedTime = (int) ((curTime - mPauseStartTime) / 1000);
				mAddedPauseTime = mAddedPauseTime + pausedTime;
			}
			if (mCallBack != null && !mReadyToEnd) {
				mCallBack.mIsBuffering = false;
				mCallBack.onBufferingEnd();
			}
			break;
		}

		return false;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		if (mCallBack != null) {
			// Reports the new position with isSeek true, only while a video is playing or paused.
			if (mp.isPlaying() || isPaused) {
				mCallBack
						.onTimeChange(mp.getDuration(), mp.getCurrentPosition(), true);
			}
		}

		Log.v(TAG, "seek complete");
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.v(TAG, "complete");
		isPaused = false;
		// The two flags make completion report only once per video; onPrepared clears them for the
		// next one. The saved duration comes from mDuration, set in milliseconds by onPrepared.
		if (mCallBack != null && !mCallBack.mCurrentComplete &&!mCallBack.mAllComplete) {
			long curTime = System.currentTimeMillis();
			mCallBack.onCompleteIndex(mVideoIndex);
			mCallBack.onSendStatistic(mVideoIndex, mp.getDuration() / 1000,
					mCallBack.getCurrentPosition() / 1000,
					mSingleAddedPlayedTime);
			mCallBack.onSavePosition(mVideoIndex,mp.getCurrentPosition() / 1000, mCallBack.mDuration/1000,
					(int) ((curTime - mStartTime) / 1000),mAddedPauseTime);

			mCallBack.mCurrentComplete = true;
			mCallBack.mDuration = 0;
			// At the last index the sequence ends and the index returns to 0; otherwise the next
			// video is requested unless the surface is being torn down.
			if (!hasNext()) {
				mCallBack.mAllComplete = true;
				mCallBack.onCompletion();
				mVideoIndex = 0;
			} else if (!mReadyToEnd) {
				playNext();
			}
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "media player err: what=" + what + ", extra=" + extra);
		if (mCallBack != null) {
			mCallBack.onError();
		}
		// Returning false makes MediaPlayer call onCompletion after the error.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.v(TAG, "media player prepared");

		mPreparing = false;
		mCallBack.onPreRequestEnd();

		int width, height;
		width = mp.getVideoWidth();
		height = mp.getVideoHeight();

		if (width != 0 && height != 0) {

			Log.v(TAG, "media player start");

		} else {
			Log.e(TAG, "video width or height equals zero!");
		}

		if (mCallBack != null) {
			mCallBack.mDuration = mp.getDuration();
			mCallBack.onPrepared(mVideoIndex,mp.getDuration());
			mCallBack.mAllComplete = false;
			mCallBack.mCurrentComplete = false;
		}

		int seekTo = 0;

		if (mCallBack != null) {
			seekTo = mCallBack.getNextSeekTo(mVideoIndex);
		}

		if (seekTo > 0) {
			mp.seekTo(seekTo);
		}

		mp.start();
		mStartTime = System.currentTimeMillis();

		if (mCallBack != null) {
			mCallBack.onStart();
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (mCallBack != null) {
			mCallBack.onBufferingUpdate(percent);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.v(TAG, "surface created");

		// The player is built only for a valid surface.
		Surface surface = holder.getSurface();
		
		if (surface != null && surface.isValid()) {

			mReadyToEnd = false;

			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDisplay(holder);
			mMediaPlayer.setScreenOnWhilePlaying(true);
			mMediaPlayer.setOnBufferingUpdateListener(this);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnErrorListener(this);
			mMediaPlayer.setOnSeekCompleteListener(this);
			mMediaPlayer.setOnVideoSizeChangedListener(this);
			mMediaPlayer.setOnInfoListener(this);
			if (!mHasFirstPlayed) {
				play();
				mHasFirstPlayed = true;
			}
			
			// A new Timer for each surface, since surfaceDestroyed cancels the old one and a
			// cancelled Timer cannot schedule again.
			mTimer = new Timer();
			mTimerTask = new MyTimeTask();
			mTimer.schedule(mTimerTask, 0, 500);

			mTaskSpeed = new SpeedTimeTask();
			mTimer.schedule(mTaskSpeed, 0, PERIOD_UPDATE_PLAY_STATISTIC);
			
			registerScreenAction(mSurfaceView.getContext());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.v(TAG, "surface changed");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.v(TAG, "surface destroyed");
		// Set first so callbacks fired while stopping neither report buffering nor start the next
		// video.
		mReadyToEnd = true;
		if (mTimerTask != null)
			mTimerTask.cancel();
		if (mTaskSpeed != null)
			mTaskSpeed.cancel();
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
		}
		// Cleared before stop so no queued tick or deferred URL runs against the player being
		// released.
		recycle();
		stop();
		unregisterScreenAction(mSurfaceView.getContext());
	}

	/**
	 * Base class the host extends: it supplies the video count and URLs, receives events, and
	 * holds flags the player reads and writes directly, including mDuration in milliseconds, which
	 * is 0 once a video has been reported.
	 */
	public abstract static class VideoPlayerCallback {
		private VideoPlayer mPlayer;
		private boolean mIsBuffering;
		private boolean mAllComplete;
		private boolean mCurrentComplete;
		public int mDuration;

		public VideoPlayerCallback(VideoPlayer player) {
			this.mPlayer = player;
		}

		public void onTimeChange(int duration, int current, boolean isSeek) {
		}

		public void onStart() {
		}

		public void onPause() {
		}

		public void onBufferingStart() {
		}

		public void onBufferingEnd() {
		}

		public void onSetSpeed(long speed) {
		}

		public void onError() {
		}

		public void onStop() {
		}

		public void onCompletion() {
		}

		public void onPrepared(int index,int duration) {
		}

		public void onBufferingUpdate(int percent) {

		}

		public void onSendStatistic(int videoIndex, int duration, int currentPosition, int accumulationToSend) {

		}

		/**
		 * Returning false cancels a play(int) request before any URL is asked for.
		 */
		public boolean onPreRequestStart(int index) {

			return true;
		}

		public void onPreRequestEnd() {
		}

		/**
		 * Returning true promises that the URL will be supplied through setVideoUrl, now or later.
		 */
		public abstract boolean onRequestVideoUrl(int index);

		public int getInitIndex() {
			return 0;
		}

		public void onCompleteIndex(int videoIndex) {

		}

		public void onSavePosition(int videoIndex, int currentPosition, int videoDuration,
				int playedDuration, int pausedDuration) {

		}

		public abstract int getVideoCount();

		/**
		 * Resume position in milliseconds; only values above 0 cause a seek in onPrepared.
		 */
		public int getNextSeekTo(int index) {
			return 0;
		}

		public void onInterrupted(int index) {
			
		}

		public boolean isAllComplete() {
			return mAllComplete;
		}

		public boolean isCurrentComplete() {
			return mCurrentComplete;
		}

		public boolean isBuffering() {
			return mIsBuffering;
		}

		/**
		 * Returns 0 unless a player exists and is playing or paused.
		 */
		public int getDuration() {
			int dur = 0;
			Log.v(TAG, "get duration: mediaplayer null ? "
					+ (mPlayer.mMediaPlayer == null));
			if (mPlayer.mMediaPlayer != null && (mPlayer.isPaused||mPlayer.mMediaPlayer.isPlaying())) {
				Log.v(TAG, "get duration: " + mPlayer.mMediaPlayer.getDuration());
				dur = mPlayer.mMediaPlayer.getDuration();
			}
			return dur;
		}

		public int getCurrentPosition() {
			int pos = 0;

			if (mPlayer.mMediaPlayer != null) {
				pos = mPlayer.mMediaPlayer.getCurrentPosition();
			}
			return pos;
		}

		public void setVideoUrl(String url) {
			// url为空代表未支持的播放模式,跳过这个视频
			if (url != null) {
				mPlayer.playUrl(url);
			} else {
				mPlayer.playNext();
			}
		}
		
		public boolean isPlaying() {
			try {
				// A player in an error state can throw here, which is read as not playing.
				return mPlayer.mMediaPlayer != null && mPlayer.mMediaPlayer.isPlaying();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			return false;
		}
	}

	private class MyTimeTask extends TimerTask {
		@Override
		public void run() {
			mHandler.sendEmptyMessage(MSG_UPDATE_TIME);
		}

	}

	/**
	 * Runs on the Timer thread every PERIOD_UPDATE_PLAY_STATISTIC ms; the rate it posts also
	 * drives the played-time counter in mHandler.
	 */
	private class SpeedTimeTask extends TimerTask {
		@Override
		public void run() {
			long curBytes = getUidRxBytes();
			Log.v(TAG,"buffering :"+curBytes+"bytes");
			if (mLastBytes != 0) {
				// E.g. readings of 2000 then 2250 give 250 * 1000 / 1000 = 250 per second.
				long speed = (curBytes - mLastBytes)
						* 1000 / PERIOD_UPDATE_PLAY_STATISTIC;
				Message msg = Message.obtain(mHandler, MSG_UPDATE_SPEED, speed);
				mHandler.sendMessage(msg);
			}

			mLastBytes = curBytes;
		}
	}

	/**
	 * Returns 0 when the per-uid counter is unsupported and otherwise the device-wide received
	 * total divided by 1024. If it returns 0 every time, no baseline is stored, so no speed
	 * message is posted and played time is never counted.
	 */
	private long getUidRxBytes() {
		PackageManager pm = mSurfaceView.getContext().getPackageManager();
		ApplicationInfo ai = null;
		try {
			ai = pm.getApplicationInfo(mSurfaceView.getContext()
					.getPackageName(), PackageManager.GET_ACTIVITIES);

		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		long ret = TrafficStats.getUidRxBytes(ai.uid);
		return ret == TrafficStats.UNSUPPORTED ? 0 : (TrafficStats
				.getTotalRxBytes() / 1024);
	}
	
	/**
	 * Pauses playback when the screen turns off.
	 */
	private BroadcastReceiver mScreenActionReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			pause();
		}
	};
	
	private void registerScreenAction(Context context) {
		IntentFilter filter=new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		context.registerReceiver(mScreenActionReceiver, filter);
	}
	
	/**
	 * Wrapped because unregistering throws if the receiver was never registered, e.g. when
	 * surfaceCreated saw an invalid surface.
	 */
	private void unregisterScreenAction(Context context) {
		try{
		context.unregisterReceiver(mScreenActionReceiver);}catch(Exception e){e.printStackTrace();}
	}
}
