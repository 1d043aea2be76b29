/*
 * A ProgressBar that moves a preview position, held in secondary progress, by D-pad left and right
 * key steps, and draws white dots at given positions. The first step of a key seek reports
 * onStartSeek, and every step reports onSeeking. Each left or right release during a seek
 * schedules message 0 after 500 ms, which clears the seeking flag and reports onStopSeek. Within a
 * seek, steps build on the secondary progress; otherwise they start from the primary progress.
 */
package tv.galsania.edu.art.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ProgressBar;

import tv.galsania.edu.art.R;

public class PlayerSeekBar extends ProgressBar {

	/**
	 * Progress units added or removed per key press, 15000 by default.
	 */
	private int mKeyProgressIncrement = 15 * 1000;
	/**
	 * Set by the first key step and cleared only by the delayed stop message;
	 * resetSecondaryProgress does nothing while it is set.
	 */
	private boolean mIsKeySeeking;
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mIsKeySeeking = false;

				if (mOnSeekBarChangeListener != null) {
					mOnSeekBarChangeListener
							.onStopSeek(PlayerSeekBar.this);
				}
				break;

			default:
				break;
			}
		};
	};
	private OnSeekBarChangeListener mOnSeekBarChangeListener;

	public PlayerSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PlayerSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setKeyProgressIncrement(int time) {
		// The sign is dropped so right always adds and left always subtracts; for example -5000 is
		// stored as 5000.
		mKeyProgressIncrement = time < 0 ? -time : time;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (isEnabled()) {
			int increment;
			int secondaryProgress;
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				Log.d("tag", "qqqqq  right");
				secondaryProgress = getSecondaryProgress();
				// At max the key is not consumed and falls to the superclass. Example: progress
				// 30000, not seeking, step 15000 gives secondary progress 45000.
				if (secondaryProgress < getMax()) {
					// A press within the 500 ms after a release continues the burst.
					mHandler.removeMessages(0);
					increment = mKeyProgressIncrement;
					setSecondaryProgress(increment
							+ (mIsKeySeeking ? getSecondaryProgress() : getProgress()));

					if (!mIsKeySeeking) {
						if (mOnSeekBarChangeListener != null) {
							mOnSeekBarChangeListener
									.onStartSeek(PlayerSeekBar.this);
						}

						mIsKeySeeking = true;
					}

					if (mOnSeekBarChangeListener != null) {
						mOnSeekBarChangeListener
								.onSeeking(PlayerSeekBar.this);
					}
					return true;
				}
				break;

			case KeyEvent.KEYCODE_DPAD_LEFT:
				Log.d("tag", "qqqqq  left");
				secondaryProgress = getSecondaryProgress();
				// Tests the value before the step, so from 10000 a 15000 step is still applied.
				if (secondaryProgress >= 0) {
					mHandler.removeMessages(0);
					increment = mKeyProgressIncrement;
					setSecondaryProgress((mIsKeySeeking ? getSecondaryProgress() : getProgress())
							- increment);

					if (!mIsKeySeeking) {
						if (mOnSeekBarChangeListener != null) {
							mOnSeekBarChangeListener
									.onStartSeek(PlayerSeekBar.this);
						}

						mIsKeySeeking = true;
					}

					if (mOnSeekBarChangeListener != null) {
						mOnSeekBarChangeListener
								.onSeeking(PlayerSeekBar.this);
					}
					return true;
				}
				break;

			default:
				break;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
				&& mIsKeySeeking) {
			// end the key seek shortly after the last key release
			mHandler.removeMessages(0);
			mHandler.sendEmptyMessageDelayed(0, 500);
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Drops a pending stop message so it cannot run after detach; in that case onStopSeek is
		// not reported.
		mHandler.removeCallbacksAndMessages(null);
		super.onDetachedFromWindow();
	}

	private int[] mPoints;

	public void setPoints(int[] points) {
		this.mPoints = points;
		invalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mPoints != null) {
			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			paint.setAntiAlias(true);

			int height = getHeight();
			int width = getWidth();

			int radius = getResources().getDimensionPixelOffset(
					R.dimen.gap_tiny);
			for (int i = 0; i < mPoints.length; i++) {

				// The x position is the point's share of the width, shifted right by one radius;
				// the long cast keeps width times point from overflowing int. Example: width 1000,
				// max 100000, point 25000 gives 250 plus the radius.
				int x = (int) ((long) width * mPoints[i] / getMax()) + radius;
				int y = height / 2;
				canvas.drawCircle(x, y, radius, paint);
			}
		}

	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		mOnSeekBarChangeListener = l;
	}

	public interface OnSeekBarChangeListener {
		public void onStartSeek(ProgressBar seekBar);

		public void onSeeking(ProgressBar seekBar);

		public void onStopSeek(ProgressBar seekBar);
	}

	public void resetSecondaryProgress() {
		// Leaves the preview in place during a key seek, so a reset from outside cannot erase it.
		if (!mIsKeySeeking) {
			setSecondaryProgress(0);
		}

	}

}
