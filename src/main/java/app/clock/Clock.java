package app.clock;

/** The time source SystemClock2 implements. */
public interface Clock {

    long now();
}
