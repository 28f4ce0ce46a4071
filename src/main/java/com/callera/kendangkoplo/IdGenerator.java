/*
 * Hands out 1, 2, 3 and so on from an atomic counter, so concurrent callers never share a value;
 * numbering restarts with each process.
 */
package com.callera.kendangkoplo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from each other within the process, so PendingIntents that
 * differ only in their extras are not merged into one.
 */
public final class IdGenerator {

    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        return nextId.getAndIncrement();
    }
}
