/*
 * One process-wide AtomicInteger counter; incrementAndGet gives every caller a distinct value,
 * even across threads, starting at 1.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are new within the process, such as PendingIntent request codes.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        // After Integer.MAX_VALUE calls the counter wraps to negative values.
        return lastId.incrementAndGet();
    }
}
