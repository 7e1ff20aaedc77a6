package net.norritix.ayatruqyah;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a new one each call, so no PendingIntent replaces
 * another.
 */
public class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        // The first call returns 1. The counter is atomic, so concurrent callers never get the
        // same code.
        return last.incrementAndGet();
    }
}
