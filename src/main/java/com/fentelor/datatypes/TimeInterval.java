/*
 * Represents a half-open span of UTC milliseconds, from notBefore inclusive to notAfter exclusive.
 * Both constructors store the bounds and then call validate, so every instance satisfies notBefore
 * < notAfter. The Date form maps a null bound to Long.MIN_VALUE or Long.MAX_VALUE, leaving that
 * side open. Instances never change after construction, and they compare and hash by their two
 * bounds.
 */
package com.fentelor.datatypes;

import java.util.Date;

/**
 * A time interval.
 *
 */
public final class TimeInterval {

    /**
     * Construct a time interval.
     *
     * @param notBefore UTC time instant at which the interval begins.
     * @param notAfter UTC time instant at which the interval ends.
     */
    public TimeInterval(long notBefore, long notAfter) {
	this.notBefore = notBefore;
	this.notAfter = notAfter;
	validate();
    }
    
    /**
     * Construct a time interval.
     *
     * @param notBefore UTC time instant at which the interval begins.
     * @param notAfter UTC time instant at which the interval ends.
     */
    public TimeInterval(Date notBefore, Date notAfter) {
	// A null start means unbounded in the past, and a null end means unbounded in the future.
	if (notBefore == null)
	    this.notBefore = Long.MIN_VALUE;
	else
	    this.notBefore = notBefore.getTime();
	if (notAfter == null)
	    this.notAfter = Long.MAX_VALUE;
	else
	    this.notAfter = notAfter.getTime();
	validate();
    }

    /**
     * UTC time instant at which the interval begins.
     *
     * @return UTC time instant at which the interval begins.
     */
    public long getNotBefore() {
	return notBefore;
    }

    /**
     * UTC time instant at which the interval ends.
     *
     * @return UTC time instant at which the interval ends.
     */
    public long getNotAfter() {
	return notAfter;
    }

    /**
     * Returns <code>true</code> if this time interval
     * contains the specified instant. All times are UTC.
     *
     * @param instant UTC time instant
     *
     * @return <code>true</code> if <code>instant</code> is contained in
     *         this time interval.
     */
    public boolean contains(long instant) {
        // The start is included and the end excluded, so [0, 1000) contains 0 and 999 but not
        // 1000.
        return
	    instant >= notBefore &&
	    instant < notAfter;
    }

    /**
     * Returns <code>true</code> if this time interval
     * contains the second specified time interval.
     * All times are UTC.
     *
     * @param interval a time interval.
     *
     * @return <code>true</code> if <code>interval</code> is contained in
     *         this time interval.
     */
    public boolean contains(TimeInterval interval) {
        // Compares bounds inclusively on both ends, so an interval contains itself.
        return
	    notBefore <= interval.notBefore &&
	    notAfter >= interval.notAfter;
    }


    /**
     * {@inheritDoc}
     *
     *
     */
    public int hashCode() {
	// XORs the high and low 32 bits of each bound. For [0, 1000) this is 0^1000^0^0 = 1000.
	return
	    (int)((notAfter >>> 32)&0xFFFFFFFFL) ^
	    (int)(notAfter & 0xFFFFFFFFL) ^
	    (int)((notBefore >>> 32)&0xFFFFFFFFL) ^
	    (int)(notBefore & 0xFFFFFFFFL);
    }
    
    
    /**
     * {@inheritDoc}
     *
     *
     */
    public boolean equals(Object obj) {
	return
	    obj != null &&
	    obj instanceof TimeInterval &&
	    equals((TimeInterval)obj);
    }

    
    /**
     * Compares time intervals for equality.
     *
     * @param interval the interval to match this one.
     *
     * @return <code>true</code> if <code>interval</code> is equal to this one.
     */
    public boolean equals(TimeInterval interval) {
        return notBefore == interval.notBefore && notAfter == interval.notAfter;
    }

    
    /* Implementation */
    
    private void validate() {
	// Equal bounds are rejected too, so an interval is never empty.
	if (notBefore >= notAfter)
	    throw new IllegalArgumentException(
		"TimeInterval: notBefore >= notAfter");
    }
    
    private long notBefore;
    private long notAfter;

}
