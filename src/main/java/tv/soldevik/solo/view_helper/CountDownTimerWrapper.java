package tv.soldevik.solo.view_helper;

import android.os.CountDownTimer;
import android.util.Log;

/**
 * Wraps a CountDownTimer so the listener hears once per whole second rather than on every tick. It
 * also reports both finishing and cancelling through onTimerFinish.
 */
public class CountDownTimerWrapper {

    private final static String TAG = CountDownTimerWrapper.class.getSimpleName();

    private final OnCountDownTimerWrapperListener listener;
    private final CountDownTimer timer;

    private boolean running;

    private long lastSecond;

    public CountDownTimerWrapper(long durationMS, OnCountDownTimerWrapperListener listener) {
        this.listener = listener;
        // Ticks every 100 ms, so a change of whole second is noticed within about 100 ms.
        timer = new CountDownTimer(durationMS, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.d(TAG, "onTick: ms: " + millisUntilFinished);
                // Truncates, e.g. 4950 ms gives 4 and 999 ms gives 0.
                long second = millisUntilFinished / 1000;
                if (second != lastSecond) {
                    Log.d(TAG, "onTick: sec: " + second);
                    CountDownTimerWrapper.this.lastSecond = second;
                    CountDownTimerWrapper.this.listener.onSecondTick(lastSecond);
                }
            }

            @Override
            public void onFinish() {
                Log.d(TAG, "onFinish: ");

                // Cleared here too so start() can run the timer again after it ends.
                CountDownTimerWrapper.this.running = false;
                CountDownTimerWrapper.this.listener.onTimerFinish(false);
            }
        };
    }

    public void start() {
        if (!running) {
            Log.d(TAG, "requestStart: ");
            // Seeds the last reported second with one no tick gives, so the first tick is always
            // reported: with a 5000 ms duration, the one at about 4990 ms gives 4.
            lastSecond = -1L;
            running = true;
            timer.start();
            listener.onStart();
        }
    }

    public void cancel() {
        if (running) {
            Log.d(TAG, "requestCancel: ");
            running = false;
            timer.cancel();
            // CountDownTimer.cancel stops onFinish, so a cancelled run reports onTimerFinish once,
            // with true.
            listener.onTimerFinish(true);
        }
    }

    public boolean isRunning() {
        return running;
    }

    // region listeners
    public interface OnCountDownTimerWrapperListener {
        void onStart();

        void onSecondTick(long second);

        void onTimerFinish(boolean canceled);
    }
    // endregion listeners

}
