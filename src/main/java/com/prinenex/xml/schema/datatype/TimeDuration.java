/*
 * Represents a signed duration with integer year, month, day, hour and minute counts and exact
 * decimal seconds. It is built from numbers or parsed from text such as -P1Y2M3DT4H5M6.5S.
 * Comparison first weighs years and months as a month count, then compares the remaining fields as
 * milliseconds through getTotalMillis. Each of the shared constants sets at most one component,
 * which is what RecurringDuration accepts for a period or a duration.
 */
package com.prinenex.xml.schema.datatype;

import java.math.BigDecimal;
import java.text.ParseException;

public class TimeDuration implements Comparable {

	// predefined durations, for conveniences sake
	public static final TimeDuration ZERO = new TimeDuration(1,0,0,0,0,0,null);
	/**
	 * One second and zero milliseconds, stored as 1.000.
	 */
	public static final TimeDuration SECOND = new TimeDuration(1,0,0,0,0,0,1,0);
	public static final TimeDuration MINUTE = new TimeDuration(1,0,0,0,0,1,null);
	public static final TimeDuration HOUR = new TimeDuration(1,0,0,0,1,0,null);
	public static final TimeDuration DAY = new TimeDuration(1,0,0,1,0,0,null);
	public static final TimeDuration MONTH = new TimeDuration(1,0,1,0,0,0,null);
	public static final TimeDuration YEAR = new TimeDuration(1,1,0,0,0,0,null);
	public static final TimeDuration CENTURY = new TimeDuration(1,100,0,0,0,0,null);

	private static final BigDecimal ZERO_DECIMAL = new BigDecimal(0.0);

	private static final long SECOND_MILLIS = 1000;
	private static final long MINUTE_MILLIS = 1000*60;
	private static final long HOUR_MILLIS = 1000*60*60;
	private static final long DAY_MILLIS = 1000*60*60*24;

	private int	sign,	// -1 or 1
	years,
	months,
	days,
	hours,
	minutes;
	private BigDecimal      seconds;

	// Parse exception may be thrown
	public TimeDuration(String text) throws ParseException {
		parse(text);
	}


	/**
	 * Combines seconds and millis into a decimal with scale 3, so (5, 250) becomes 5.250.
	 */
	public TimeDuration(int sign, int years, int months, int days,
		 int hours, int minutes, int seconds,
		 int millis) {
		this(sign,years,months,days,hours,minutes,
		     BigDecimal.valueOf((seconds * 1000) + millis, 3));
	}

	public TimeDuration(int sign, int years, int months, int days,
		 int hours, int minutes, BigDecimal decimalSeconds) {
		// Any negative sign becomes -1 and anything else becomes 1; null seconds become zero.
		this.sign = sign < 0 ? -1 : 1;
		this.years = years;
		this.months = months;
		this.days = days;
		this.hours = hours;
		this.minutes = minutes;
		this.seconds = decimalSeconds;
		if (this.seconds == null)
			this.seconds = BigDecimal.valueOf(0);
	}

	public boolean equals(Object o) {
		if (!(o instanceof TimeDuration))
			return false;
		TimeDuration other = (TimeDuration) o;
		// Seconds compare by value, so 1.0 and 1.000 are equal; hashCode uses the double value so
		// that it agrees with this.
		return (sign == other.sign
			&& years == other.years
			&& months == other.months
			&& days == other.days
			&& hours == other.hours
			&& minutes == other.minutes
                   && seconds.compareTo(other.seconds) == 0);
                        
	}

	public int hashCode() {
		int h = sign;
		h = 31 * h + years;
		h = 31 * h + months;
		h = 31 * h + days;
		h = 31 * h + hours;
		h = 31 * h + minutes;
		return 31 * h + Double.valueOf(seconds.doubleValue()).hashCode();
	}

	public String toString() {
		// Writes every component, even zeros: ZERO prints as P0Y0M0DT0H0M0S.
		return (sign < 0 ? "-P" : "P") + years + "Y" + months + "M" + days + "DT"
			+ hours + "H" + minutes + "M" + seconds.toPlainString() + "S";
	}

	public int compareTo(Object o) {
		TimeDuration other = (TimeDuration) o;
		// Example: P1Y against P13M compares 12 with 13 and returns a negative result; with equal
		// month counts, PT1H against PT59M compares 3600000 with 3540000 milliseconds.
		int c = Integer.compare(sign * (years * 12 + months), other.sign * (other.years * 12 + other.months));
		return c != 0 ? c : getTotalMillis().multiply(BigDecimal.valueOf(sign))
			.compareTo(other.getTotalMillis().multiply(BigDecimal.valueOf(other.sign)));
	}

	public int getYears() {
		return years;
	}

	public int getMonths() {
		return months;
	}

	public int getDays() {
		return days;
	}

	public int getHours() {
		return hours;
	}

	public int getMinutes() {
		return minutes;
	}

	public int getSeconds() {
		return seconds.intValue();
	}

	public int getMillis() {
		// Fraction digits to milliseconds: 12.345 becomes 12345, and 12345 % 1000 = 345.
		return (seconds.movePointRight(3).intValue() % 1000);
	}

	public BigDecimal getDecimalSeconds() {
		return seconds;
	}

	private void parse(String string) throws ParseException {
		TextInput input = new TextInput(string);
		boolean gotOne = false;

		sign = 1;
		char c = input.current();
		if (c == '+')
			input.advance();
		else if (c == '-') {
			sign = -1;
			input.advance();
		}

		input.getChar('P');

		// Date designators must come in Y, M, D order, each at most once; a repeated or
		// out-of-order designator is a parse error.
		boolean gotYears = false;
                boolean gotMonths = false;
                boolean gotDays = false;

		int val;
		while (!input.eof() && input.current() != 'T') {
			val = input.getInt();
                    c = input.current();
			if (c == 'Y') {
				if (gotYears || gotMonths || gotDays)
					input.error();
				years = val;
				gotYears = true;
			} else if (c == 'M') {
				if (gotMonths || gotDays)
					input.error();
				months = val;
				gotMonths = true;
			} else if ( c == 'D') {
				if (gotDays)
					input.error();
				days = val;
				gotDays = true;
			} else {
				input.error();
			}
			input.advance();
			gotOne = true;
		}
		if (!input.eof() && input.current() == 'T') {
			gotOne = false; // XXX Should hours alone be sufficient?
               boolean gotHours = false;
                boolean gotMinutes = false;
			boolean gotSeconds = false;
			input.advance();
			while (!input.eof()) {
				val = input.getInt();
				c = input.current();
				// Parse floats for second duration
				if ( c == '.'){

					input.advance();
					c = input.current();

					StringBuffer  decimal = new StringBuffer(20);

					decimal.append(String.valueOf(val));
					decimal.append('.');

					// The fraction must be followed by S, so 6.5S sets the seconds to 6.5 while
					// 6.5M is rejected.
					while ((c >= '0' && c <= '9')) {

						decimal.append(c);
						input.advance();
						c = input.current();

					}

					this.seconds = new BigDecimal(decimal.toString());
					if(c != 'S')
						input.error();
				}
				// Time designators follow the same rule in H, M, S order; a T with nothing after
				// it leaves gotOne false, and the check below fails.
				if (c == 'H') {
					if (gotHours || gotMinutes || gotSeconds)
						input.error();
					hours = val;
					gotHours = true;
				} else if (c == 'M') {
					if (gotMinutes || gotSeconds)
						input.error();
					minutes = val;
					gotMinutes = true;
				} else if (c == 'S') {
					if (gotSeconds)
						input.error();
					// Check whether seconds are already set from decimal
					if(this.seconds == null)
						seconds = new BigDecimal((double) val);
					gotSeconds = true;
				} else {
					input.error();
				}
				input.advance();
				gotOne = true;
			}
		}
		// Requires at least one component in the last section read and the whole text consumed, so
		// "P" and "P1YT" both fail.
		if (!gotOne || !input.eof())
			input.error();

		// no seconds given: default to zero
		if(this.seconds == null)
			seconds = ZERO_DECIMAL;
	}
        
        
        /**
         * Counts only days, hours, minutes and seconds, ignoring years, months and the sign:
         * P1DT1H0.5S gives 500 + 86400000 + 3600000 = 90000500.
         */
        public BigDecimal getTotalMillis() {
                BigDecimal val = seconds.multiply(new BigDecimal(1000.0));
                val = val.add(new BigDecimal((double) (days*DAY_MILLIS+hours*HOUR_MILLIS+minutes*MINUTE_MILLIS)));
                return val;
        }
      
}
