package com.fentelor.uuid;

/**
 * Generator of UUIDs.
 * 
 */

public interface UUIDGenerator {
    /** 
     * Main public API.  Returns the  next ID
     */
    public UUID nextUUID();
}
