package app.util;

import android.os.CountDownTimer;

/**
 * The two-minute wait before a verification code may be sent again.
 */
public class ResendTimerHolder {
    private static final long WAIT_MILLIS = 120000;
    private boolean running;
    private long remainingMillis;

    public final CountDownTimer timer = new CountDownTimer(WAIT_MILLIS, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            running = true;
            remainingMillis = millisUntilFinished;
        }

        @Override
        public void onFinish() {
            running = false;
            remainingMillis = 0;
        }
    };

    public boolean isTimerRunning() {
        return running;
    }

    /**
     * The time left as minutes and seconds, e.g. "1:05".
     */
    public String getRemainingTime() {
        long seconds = remainingMillis / 1000;
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
