/*
 * Parses and formats ISO 8601 dates (yyyy-MM-dd) and date-times (yyyy-MM-ddTHH:mm:ssZ), always in
 * UTC. Two shared static SimpleDateFormat instances do the work, and a static block pins both to
 * UTC so the literal 'Z' in the pattern matches the zone actually used. parseISODateTime strips
 * fractional seconds before parsing and adds them back as milliseconds. clearTime truncates any
 * instant to midnight UTC.
 */
package com.fentelor.datatypes;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Utility methods for manipulating standard ISO 8601 formatted date
 * and date/time objects.
 *
 */
public class DateTime {

    /**
     * Parse a date in ISO 8601 format (yyyy-MM-dd).
     *
     * @param date date in ISO 8601 format.
     *
     * @return <code>Date</code> object.
     *
     * @exception ParseException on format errors.
     *
     */
    public static Date parseISODate(String date)
	throws ParseException {
	// The UTC parse already lands on midnight; clearTime zeroes any time fields that remain, in
	// UTC.
	synchronized (dateFormat) {
	    return clearTime(dateFormat.parse(date));
	}
    }
    
    
    /**
     * Parse a date/time in ISO 8601 format.
     *
     * @param dateTime date/time in ISO 8601 format.
     *
     * @return <code>Date</code> object.
     *
     * @exception ParseException on format errors.
     *
     */
    public static Date parseISODateTime(String dateTime)
	throws ParseException {
	int millis = 0;

	// Fractional seconds are handled only when a '.' is present and the text ends in 'Z'. For
	// example, "...T12:00:00.250Z" is parsed as "...T12:00:00Z" and then 250 ms are added.
	int i = dateTime.indexOf('.');

	if (i >= 0 && dateTime.charAt(dateTime.length() - 1) == 'Z') {
	    String s = dateTime.substring(i + 1, dateTime.length() - 1);

	    // Scaled to milliseconds: ".5" is 500 ms; digits past the third are dropped. A fraction
	    // whose first three characters are not digits throws NumberFormatException, not ParseException.
	    millis = Integer.parseInt((s + "000").substring(0, 3));

	    dateTime = dateTime.substring(0, i) + 'Z';
	}

	Date d;
	synchronized (dateTimeFormat) {
	    d = dateTimeFormat.parse(dateTime);
	}

	if (millis > 0)
	    d = new Date(d.getTime() + millis);

	return d;
    }

    /**
     * Format a date in ISO 8601 format.
     *
     * @param date <code>Date</code> object.
     *
     * @return date in ISO 8601 format.
     *
     */
    public static String formatISODate(Date date) {
	synchronized (dateFormat) {
	    return dateFormat.format(date);
	}
    }
    
    
    /**
     * Format a date/time in ISO 8601 format.
     *
     * @param dateTime <code>Date</code> object.
     *
     * @return date/time in ISO 8601 format.
     *
     */
    public static String formatISODateTime(Date dateTime) {
	synchronized (dateTimeFormat) {
	    return dateTimeFormat.format(dateTime);
	}
    }
    
    
    /**
     * Clear time in date.
     *
     * @param date <code>Date</code> object.
     *
     * @return the date with its UTC time of day set to midnight.
     *
     */
    public static Date clearTime(Date date) {
	Calendar cal = Calendar.getInstance();
	// Setting the zone before setTime makes the field changes below refer to UTC, so the result is
	// midnight UTC regardless of the default zone.
	cal.setTimeZone(utcZone);
	cal.setTime(date);
	cal.set(Calendar.HOUR_OF_DAY, 0);
	cal.set(Calendar.MINUTE, 0);
	cal.set(Calendar.SECOND, 0);
	cal.set(Calendar.MILLISECOND, 0);
	return cal.getTime();
    }


    /* Implementation */

    private static TimeZone utcZone =
	TimeZone.getTimeZone("UTC");

    private static SimpleDateFormat dateFormat =
	new SimpleDateFormat("yyyy'-'MM'-'dd");

    private static SimpleDateFormat dateTimeFormat =
	new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'Z'");

    static {
	// This block runs after utcZone is initialized, because static initializers run in textual
	// order.
	dateFormat.setTimeZone(utcZone);
	dateTimeFormat.setTimeZone(utcZone);
    }

}
