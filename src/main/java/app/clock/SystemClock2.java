/*
 * Returns the current system time in milliseconds through a single instance of this Clock, created
 * lazily on the first getInstance call.
 */
package app.clock;

public class SystemClock2 implements Clock {

    private static SystemClock2 instance;

    private SystemClock2() {
    }

    public static SystemClock2 getInstance() {
        if (instance == null) {
            instance = new SystemClock2();
        }
        return instance;
    }

    @Override
    public long now() {
        return System.currentTimeMillis();
    }
}
