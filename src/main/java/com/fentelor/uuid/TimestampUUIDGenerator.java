package com.fentelor.uuid;

/**
 * UUID Generator Sync Class
 */
public class TimestampUUIDGenerator extends UnsynchronizedTimestampUUIDGenerator implements UUIDGenerator {

    public TimestampUUIDGenerator(int clock_sequence, byte[] node) {
        super(clock_sequence, node);
    }

    /**
     * Return a new unique identifier, synchronized around the unsynchronized
     * generator of the super class.
     */
    public UUID nextUUID() {
        synchronized(this) {
            // See if system time has changed to back.
            checkSystemTime();
            return super.nextUUID();
        }
    }
}
