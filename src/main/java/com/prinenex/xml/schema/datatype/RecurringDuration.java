/*
 * Holds a point in time, parsed from text or built around a Calendar, together with a period and a
 * duration that each have at most one non-zero component. The period and the duration decide which
 * fields parse expects in the text and which fields it fills with fixed values. This lets one
 * parser read full date-times, dates alone, times alone and truncated forms. Equality uses the
 * instant plus both durations, while ordering and hashing use only the instant. Seconds are also
 * kept as a BigDecimal, so fractional digits beyond milliseconds are not lost.
 */
package com.prinenex.xml.schema.datatype;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class RecurringDuration implements Comparable {

	private static final Date ZERO_DATE_TIME = new Date(0L);

	/**
	 * A zero-offset zone, used when the text gives no zone and for a trailing Z.
	 */
	private static final TimeZone UTC_ZONE = new SimpleTimeZone(0,TimeZone.getAvailableIDs(0)[0]);

	private static final BigDecimal ZERO_DECIMAL = new BigDecimal(0.0);

	// time data -- possibly from different timezones,
	// but normalized to UTC for comparisons.
	private TimeDuration    duration;
	private TimeDuration    period;
	private Calendar        cal;
	/**
	 * Seconds within the minute, kept exactly; the Calendar holds only whole milliseconds.
	 */
	private BigDecimal      seconds;

	public RecurringDuration(String text, TimeDuration period, TimeDuration duration) throws ParseException {
		this(period,duration);
		cal = Calendar.getInstance();
		parse(text);
	}

	public RecurringDuration(Date date, TimeDuration period, TimeDuration duration) {
		this(period,duration);
		cal = Calendar.getInstance();
		cal.setTime(date);
		setSecondsFromDate(date);
	}

	public RecurringDuration(Calendar cal, TimeDuration period, TimeDuration duration) {
		this(period,duration);
		// Stores the caller's Calendar itself, so later changes made to it are seen by this
		// object.
		this.cal = cal;
		setSecondsFromDate(cal.getTime());
	}

	/**
	 * Null arguments become TimeDuration.ZERO; checkDuration throws an Error if either one has two
	 * or more non-zero components.
	 */
	private RecurringDuration(TimeDuration period, TimeDuration duration) {

		if (duration == null)
			duration = TimeDuration.ZERO;
		if (period == null)
			period = TimeDuration.ZERO;

		checkDuration(duration);
		checkDuration(period);

		this.duration = duration;
		this.period = period;
	}

	public TimeDuration getDuration() {
		return duration;
	}

	public TimeDuration getPeriod() {
		return period;
	}

	public Calendar getCalendar() {
		return cal;
	}

	public Date getDate() {
		return cal.getTime();
	}

	public BigDecimal getDecimalSeconds() {
		return seconds;
	}

	public boolean equals(Object o) {
		if (!(o instanceof RecurringDuration))
			return false;
		RecurringDuration other = (RecurringDuration) o;
		return (cal.getTime().equals(other.cal.getTime())
			&& duration.equals(other.duration)
			&& period.equals(other.period));
	}

	public int hashCode() {
		return cal.getTime().hashCode();
	}

	/**
	 * Orders by instant only, so two values with different periods can compare as 0 while equals
	 * returns false.
	 */
	public int compareTo(Object o) {
		return getDate().compareTo(((RecurringDuration) o).getDate());
	}

	public String toString() {
		return cal.getTime().toGMTString();
        }

	private void parse(String string) throws ParseException {

		// if the timezone is omitted from the string,
		// default is UTC.

		cal.setTimeZone(UTC_ZONE);
		// Starting from the epoch in UTC means that time fields the text does not contain keep the
		// value zero.
		cal.setTime(ZERO_DATE_TIME);

		// The date part is read only when the period has no day, hour or minute component. The
		// time part is read only when the duration has no year, month or day component. For
		// example, a one-day period with a zero duration reads a time alone.
		boolean isDate = (period.getDays() == 0
                        && period.getHours() == 0
				  && period.getMinutes() == 0);

		boolean isTime = (duration.getYears() == 0
				  && duration.getMonths() == 0
				  && duration.getDays() == 0);

		TextInput input = new TextInput(string);

		int sign = 1;
		char c = input.current();

		if (c == '+')
			input.advance();
		else if (c == '-' && period.getYears() == 0 && period.getMonths() == 0) {
			sign = -1;
			input.advance();
		}

		int val;

		if (isDate) {

			// A non-zero year or month period replaces the year with two dashes.
			if ((period.getYears() > 0) || (period.getMonths() > 0)) {
				input.getChar('-'); input.getChar('-');
			} else {
				val = input.getInt();
				// A 100-year duration reads a century number, so 19 becomes year 1900; no dash
				// follows, and the month and day are then fixed at their first values.
				if (duration.getYears() == 100)
					val = val * 100;
				if (val < cal.getMinimum(Calendar.YEAR)
				    || val > cal.getMaximum(Calendar.YEAR))
					input.error();
				cal.set(Calendar.YEAR,val);
				if (sign < 0)
					cal.set(Calendar.ERA,GregorianCalendar.BC);
				if (duration.getYears() == 0)
					input.getChar('-');
			}

			// When the duration covers years or months, the smaller date fields are absent from
			// the text and are set to their first value instead.
			if (duration.getYears() > 0) {
				cal.set(Calendar.MONTH,0);
			} else if (period.getMonths() > 0) {
				input.getChar('-');
			} else {
				// Months are one-based in the text and zero-based in Calendar.
				val = input.getInt() - 1;
				if (val < cal.getMinimum(Calendar.MONTH)
				    || val > cal.getMaximum(Calendar.MONTH))
					input.error();
				cal.set(Calendar.MONTH,val);
				if (duration.getMonths() == 0)
					input.getChar('-');
			}

			if (duration.getYears() > 0 || duration.getMonths() > 0) {
				cal.set(Calendar.DATE,1);
			} else {
				val = input.getInt();
				if (val < cal.getMinimum(Calendar.DATE)
				    || val > cal.getMaximum(Calendar.DATE))
					input.error();
				cal.set(Calendar.DATE,val);
			}

                if(isTime)
				input.getChar('T');
		}

		if (isTime) {

			if ((period.getHours() > 0) || (period.getMinutes() > 0)) {
				input.getChar('-');
			} else {
				val = input.getInt();
				if (val < cal.getMinimum(Calendar.HOUR_OF_DAY)
				    || val > cal.getMaximum(Calendar.HOUR_OF_DAY))
					input.error();
				cal.set(Calendar.HOUR_OF_DAY,val);
				input.getChar(':');
			}

			if (duration.getHours() > 0) {
				cal.set(Calendar.MINUTE,0);
			} else if (period.getMinutes() > 0) {
				input.getChar('-');
			} else {
				val = input.getInt();
				if (val < cal.getMinimum(Calendar.MINUTE)
				    || val > cal.getMaximum(Calendar.MINUTE))
					input.error();
				cal.set(Calendar.MINUTE,val);
				input.getChar(':');
			}

			if (duration.getHours() > 0 || duration.getMinutes() > 0) {
				cal.set(Calendar.SECOND,0);
				cal.set(Calendar.MILLISECOND,0);
			} else {
				val = input.getInt();
				if (val < cal.getMinimum(Calendar.SECOND)
				    || val > cal.getMaximum(Calendar.SECOND))
					input.error();
				cal.set(Calendar.SECOND,val);

				cal.set(Calendar.MILLISECOND,0);
				// set the bigdecimal seconds in record
				// since it may be overridden after
				seconds = new BigDecimal((double) val);
			
				// Fraction trace: "15.25" gives seconds 15.25 and milliseconds 15250 % 1000 = 250;
				// digits past the third are kept only in seconds.
				if (!input.eof() && (input.current() == '.')) {
					
					StringBuffer  decimal;
					input.advance();

					decimal = new StringBuffer(20);
					decimal.append(String.valueOf(val));
					decimal.append('.');

					while (!input.eof()) {
						c = input.current();
						if (c < '0' || c > '9')
							break;
						decimal.append(c);
						input.advance();
					} 
						
					seconds = new BigDecimal(decimal.toString());
					val = seconds.movePointRight(3).intValue() % 1000;
					cal.set(Calendar.MILLISECOND,val);
				}
			} 
		}

                // wouldn't make sense to ask for the exact seconds in this case...
		if (seconds == null)
			seconds = ZERO_DECIMAL;

		// After the fields comes an optional zone: Z, or a sign with hh:mm such as +05:30, which
		// becomes the zone ID GMT+05:30 and must end the text.
		if (!input.eof()) {
			c = input.current();
			if (c == 'Z') {
				cal.setTimeZone(UTC_ZONE);
				input.advance();

			} else if (c == '+' || c == '-') {
				StringBuffer zone = new StringBuffer(10);
				zone.append("GMT");
				zone.append(c);			
				input.advance();
				zone.append(input.getDigit());
				zone.append(input.getDigit());
				zone.append(input.getChar(':'));
				zone.append(input.getDigit());
				zone.append(input.getDigit());
				if (!input.eof())
					input.error();
				cal.setTimeZone(TimeZone.getTimeZone(zone.toString()));
			} else {
				input.error();
			}
		}
	}
	
        // check that at most one duration part is non-zero
	private void checkDuration(TimeDuration duration) {

		int[] val = new int[6];

		val[0] = duration.getYears();
		val[1] = duration.getMonths();
		val[2] = duration.getDays();
		val[3] = duration.getHours();
		val[4] = duration.getMinutes();
		val[5] = duration.getSeconds();

		boolean gotValue = false;

		// For example, one day plus two hours is rejected, while one day alone or all zeros
		// passes.
		for (int i = 0; i < val.length; i++) {
			if (val[i] != 0) {
				if (gotValue) {
					throw new Error("duration or period facet must have only one non-zero component");
				} else {
					gotValue = true;
				}
			}
		}
	}
	private void setSecondsFromDate(Date date) {
                // Milliseconds within the minute become seconds with scale 3, kept non-negative
                // for times before 1970: -1500 ms gives (-1500 + 60000) % 60000 = 58500, that is
                // 58.500.
                seconds = BigDecimal.valueOf(((date.getTime() % 60000L) + 60000L) % 60000L, 3);
	}
}
