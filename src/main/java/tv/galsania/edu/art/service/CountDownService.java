/*
 * Runs one countdown per integer position and reports progress by broadcast. addTimer starts a
 * timer with a one-second interval; each tick sends the position with the whole seconds left, and
 * expiry sends a finish broadcast with the position. Clients bind to reach the service through its
 * binder, and unbinding cancels every timer. setTimeStamp keeps the largest time stamp seen so
 * far.
 */
package tv.galsania.edu.art.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.SparseArray;

public class CountDownService extends Service {
    public static final String INTENT_COUNT_DOWN_TICK = "tv.galsania.edu.art.countdown_tick";
    public static final String INTENT_COUNT_DOWN_FINISH = "tv.galsania.edu.art.countdown_finish";
    /**
     * Keyed by position; addTimer replaces any existing entry, so at most one live timer exists
     * per position.
     */
    private SparseArray<CountDownTimer> mTimers = new SparseArray<CountDownTimer>();
    private IBinder mBinder = new MyBinder();
    private long mTimeStamp;

    private class MyCountDownTimer extends CountDownTimer {
        private final int mPosition;

        public MyCountDownTimer(int position, long millisInFuture,
                long countDownInterval) {
            super(millisInFuture, countDownInterval);
            mPosition = position;
        }

        @Override
        public void onFinish() {
            Intent intent = new Intent(INTENT_COUNT_DOWN_FINISH);
            intent.putExtra("position", mPosition);
            sendBroadcast(intent);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            Intent intent = new Intent(INTENT_COUNT_DOWN_TICK);
            intent.putExtra("position", mPosition);
            // Integer division truncates, so 4999 ms left is reported as 4.
            intent.putExtra("remain", millisUntilFinished / 1000);
            sendBroadcast(intent);
        }
    }

    public class MyBinder extends Binder {
        public CountDownService getService() {
            return CountDownService.this;
        }
    }

    /**
     * remain is in seconds and is multiplied by 1000, so remain 30 runs for 30000 ms with a tick
     * every 1000 ms. An earlier timer for the same position is cancelled first so two timers never
     * broadcast for one position.
     */
    public void addTimer(int position, long remain) {

        CountDownTimer countDown = mTimers.get(position);
        if (countDown != null) {
            countDown.cancel();
            mTimers.remove(position);
        }
        countDown = new MyCountDownTimer(position, remain * 1000, 1000);
        countDown.start();
        mTimers.put(position, countDown);
    }

    public void cancelAll() {
        for (int index = 0; index < mTimers.size(); index++) {
            CountDownTimer countDown = mTimers.valueAt(index);
            countDown.cancel();
        }
        mTimers.clear();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        cancelAll();
        return super.onUnbind(intent);
    }

    /**
     * Accepts only a strictly greater value and returns whether it was stored; the field starts at
     * 0, so zero or negative stamps are never accepted.
     */
    public boolean setTimeStamp(long timeStamp) {
        boolean set = false;
        if (mTimeStamp < timeStamp) {
            mTimeStamp = timeStamp;
            set = true;
        }
        return set;
    }
}
