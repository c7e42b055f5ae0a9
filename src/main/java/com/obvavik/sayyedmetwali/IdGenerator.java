/*
 * Returns increasing ints (1, 2, 3 …) from one atomic counter, so concurrent callers get distinct
 * values until the counter wraps past Integer.MAX_VALUE.
 */
package com.obvavik.sayyedmetwali;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ within the process, so PendingIntents that differ only in
 * their extras are not merged.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
