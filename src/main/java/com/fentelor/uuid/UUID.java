package com.fentelor.uuid;

import java.security.SecureRandom;

/**
 * A universally unique identifier (RFC 4122), written in the standard
 * 36-character lower-case form.
 */
public class UUID {

    private static TimestampUUIDGenerator generator;

    private final long msb;
    private final long lsb;

    UUID(long msb, long lsb) {
        this.msb = msb;
        this.lsb = lsb;
    }

    /**
     * Returns the next identifier of the shared time-based generator.
     * Its node is random with the multicast bit set, as no MAC address
     * can be read.
     */
    public static synchronized UUID generate() {
        if (generator == null) {
            SecureRandom random = new SecureRandom();
            byte[] node = new byte[6];
            random.nextBytes(node);
            node[0] |= 0x01;
            generator = new TimestampUUIDGenerator(random.nextInt(0x4000), node);
        }
        return generator.nextUUID();
    }

    public String toString() {
        return new java.util.UUID(msb, lsb).toString();
    }
}
