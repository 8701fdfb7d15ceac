/*
 * Builds version 1 UUIDs from a 100-ns timestamp, a 14-bit clock sequence and a 48-bit node; its
 * mutable fields are unguarded, so concurrent callers need outside locking.
 */
package com.fentelor.uuid;

/**
 * Version 1 (time-based) UUID generator; not thread-safe.
 */
public class UnsynchronizedTimestampUUIDGenerator implements UUIDGenerator {

    /** 100-ns intervals from 1582-10-15 to 1970-01-01 */
    private static final long EPOCH_OFFSET = 0x01B21DD213814000L;

    private int clockSequence;
    private final long node;
    private long lastTime;
    private long lastClock;

    public UnsynchronizedTimestampUUIDGenerator(int clock_sequence, byte[] node) {
        this.clockSequence = clock_sequence & 0x3FFF;
        long n = 0;
        for (int i = 0; i < 6; i++) {
            n = (n << 8) | (node[i] & 0xFF);
        }
        this.node = n;
    }

    public UUID nextUUID() {
        long time = currentTime();
        lastClock = time;
        // Same or earlier reading, e.g. two calls in one millisecond: step one tick past the last
        // time so values stay unique.
        if (time <= lastTime) {
            time = lastTime + 1;
        }
        lastTime = time;
        // time_low fills the top 32 bits, then time_mid, the version nibble 1, and time_hi's 12
        // bits.
        long msb = ((time & 0xFFFFFFFFL) << 32)
            | (((time >>> 32) & 0xFFFFL) << 16)
            | 0x1000L
            | ((time >>> 48) & 0x0FFFL);
        // The top two bits 10 mark the variant, the next 14 hold the clock sequence, and the low
        // 48 hold the node.
        long lsb = ((long) (0x8000 | clockSequence) << 48) | node;
        return new UUID(msb, lsb);
    }

    /**
     * If the system time has been set back, move the clock sequence on.
     */
    protected void checkSystemTime() {
        if (currentTime() < lastClock) {
            clockSequence = (clockSequence + 1) & 0x3FFF;
            lastTime = 0;
            lastClock = 0;
        }
    }

    private static long currentTime() {
        return System.currentTimeMillis() * 10000 + EPOCH_OFFSET;
    }
}
