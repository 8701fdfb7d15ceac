/*
 * Converts between lexical strings and Java value objects for simple types, and supplies the
 * length, scale and precision measures facets need. The static instances are shared converters
 * with no state, except the recurring-duration ones, which carry a fixed period and duration
 * passed to every value they parse. In the base class, valueOf returns null, toString uses
 * Object.toString, length and scale are zero and precision never overflows. Each private subclass
 * overrides only what its values support.
 */
package com.prinenex.xml.schema.loader;

import com.prinenex.xml.schema.datatype.BinaryValue;
import com.prinenex.xml.schema.datatype.RecurringDuration;
import com.prinenex.xml.schema.datatype.TimeDuration;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

class ValueType {

    static final ValueType STRING = new t_string();
    static final ValueType BOOLEAN = new t_boolean();
    static final ValueType FLOAT = new t_float();
    static final ValueType DOUBLE = new t_double();
    static final ValueType DECIMAL = new t_decimal();
    static final ValueType INTEGER = new t_integer();
    static final ValueType BINARY_HEX = new t_binary_hex();
    static final ValueType BINARY_BASE64 = new t_binary_base64();
    static final ValueType LIST = new t_list();
    /**
     * These reuse the string converter as separate instances, so identity comparison can tell them
     * apart while parsing stays the same.
     */
    static final ValueType URI_REFERENCE = new t_string();
    static final ValueType NCNAME = new t_string();
    static final ValueType QNAME = new t_string();
    static final ValueType NMTOKEN = new t_string();
    static final ValueType NAME = new t_string();
    static final ValueType TIME_DURATION = new t_time_duration();
    /**
     * The date and time kinds differ only in the period and duration handed to RecurringDuration.
     */
    static final ValueType TIME_INSTANT = new t_recurring_duration(
        TimeDuration.ZERO, TimeDuration.ZERO);
    static final ValueType TIME = new t_recurring_duration(
        TimeDuration.DAY, TimeDuration.ZERO);
    static final ValueType DATE = new t_recurring_duration(
        TimeDuration.ZERO, TimeDuration.DAY);
    static final ValueType MONTH = new t_recurring_duration(
        TimeDuration.ZERO, TimeDuration.MONTH);
    static final ValueType YEAR = new t_recurring_duration(
        TimeDuration.ZERO, TimeDuration.YEAR);
    static final ValueType CENTURY = new t_recurring_duration(
        TimeDuration.ZERO, TimeDuration.CENTURY);
    static final ValueType RECURRING_DATE = new t_recurring_duration(
        TimeDuration.YEAR, TimeDuration.DAY);
    static final ValueType RECURRING_DAY = new t_recurring_duration(
        TimeDuration.MONTH, TimeDuration.DAY);
    static final ValueType RECURRING_MONTH = new t_recurring_duration(
        TimeDuration.YEAR, TimeDuration.MONTH);

    /**
     * The base returns null, so a plain ValueType parses every string to null.
     */
    Object valueOf(String data) throws Exception {
        return null;
    }

    String toString(Object value) throws ClassCastException {
        return value.toString();
    }

    /**
     * Zero is the fallback for value kinds with no length, such as numbers.
     */
    long length(Object value) throws ClassCastException {
        return 0;
    }

    int getScale(Object value) throws ClassCastException {
        return 0;
    }

    /**
     * Only the decimal and integer subclasses override this; every other kind never exceeds.
     */
    boolean exceedsPrecision(Object value, BigInteger maxExclusive)
        throws ClassCastException {

        return false;
    }

    private static class t_string extends ValueType {

        Object valueOf(String data) throws Exception {
            return data;
        }

        /**
         * Counts UTF-16 char units, so a character outside the Basic Multilingual Plane counts as
         * two.
         */
        long length(Object value)  {
            return ((String) value).length();
        }
    }

    private static class t_boolean extends ValueType {

        static private final String TRUE_STRING = "true";
        static private final String FALSE_STRING = "false";

        /**
         * Accepts only the exact lowercase words; 1, 0 and TRUE all throw.
         */
        Object valueOf(String data) throws Exception {
            if (TRUE_STRING.equals(data)) {
                return Boolean.TRUE;
            } else if (FALSE_STRING.equals(data)) {
                return Boolean.FALSE;
            } else {
                throw new Exception("boolean must be true or false");
            }
        }

        String toString(Object value)  {
            return ((Boolean) value).booleanValue() ? "true" : "false";
        }
    }

    private static class t_float extends ValueType {

        /**
         * Float.valueOf also accepts Java forms such as NaN, Infinity or a trailing f or d suffix,
         * and throws NumberFormatException for other text.
         */
        Object valueOf(String data) throws Exception {
            return Float.valueOf(data);
        }
    }

    private static class t_double extends ValueType {

        Object valueOf(String data) throws Exception {
            return Double.valueOf(data);
        }
    }

    private static class t_decimal extends ValueType {

        Object valueOf(String data) throws Exception {
            return new MyBigDecimal(data);
        }

        int getScale(Object value)  {
            return ((BigDecimal) value).scale();
        }

        /**
         * Compares unscaled digits, so scale is ignored: 123.45 has unscaled value 12345, which
         * exceeds a maxExclusive of 10000 but not one of 100000. Reaching the boundary itself
         * counts as exceeding.
         */
        boolean exceedsPrecision(Object value, BigInteger maxExclusive) {

            BigInteger absValue =
                ((BigDecimal) value).unscaledValue().abs();
            return maxExclusive.compareTo(absValue) <= 0;
        }
    }

    private static class t_integer extends ValueType {

        Object valueOf(String data) throws Exception {
            return new BigInteger(data);
        }

        boolean exceedsPrecision(Object value, BigInteger maxExclusive) {

            // Taking the absolute value makes the check sign-neutral: against 1000, -999 does not
            // exceed but -1000 does.
            BigInteger absValue = ((BigInteger) value).abs();
            return maxExclusive.compareTo(absValue) <= 0;
        }
    }

    private static class t_binary_base extends ValueType {

        /**
         * The length of a binary value is its byte count, not the length of its encoded text.
         */
        long length(Object value)  {
            return ((BinaryValue) value).getValue().length;
        }
    }

    private static class t_binary_hex extends t_binary_base {

        /**
         * Reads two hex digits per byte in either case, so 0aF3 gives bytes 0x0A and 0xF3. Odd
         * lengths and any other character throw.
         */
        Object valueOf(String data) throws Exception {
            int len = data.length();
            if (len % 2 != 0) {
                throw new Exception("hex length must be even");
            }
            byte[] val = new byte[len/2];
            for (int i = 0; i < len; i += 2) {
                int c1 = data.charAt(i);
                if (c1 >= '0' && c1 <= '9') {
                    c1 -= '0';
                } else if (c1 >= 'a' && c1 <= 'f') {
                    c1 = c1 - 'a' + 10;
                } else if (c1 >= 'A' && c1 <= 'F') {
                    c1 = c1 - 'A' + 10;
                } else {
                    throw new Exception(
                        new StringBuffer().
                        append("invalid hex digit: ").
                        append((char) c1).
                        toString());
                }
                int c2 = data.charAt(i+1);
                if (c2 >= '0' && c2 <= '9') {
                    c2 -= '0';
                } else if (c2 >= 'a' && c2 <= 'f') {
                    c2 = c2 - 'a' + 10;
                } else if (c2 >= 'A' && c2 <= 'F') {
                    c2 = c2 - 'A' + 10;
                } else {
                    throw new Exception(
                        new StringBuffer().
                        append("invalid hex digit: ").
                        append((char) c2).
                        toString());
                }
                // The high digit goes into the upper four bits and the cast keeps the low eight,
                // so F3 becomes the byte -13.
                val[i/2] = (byte) ((c1 << 4) | c2);
            }
            return new BinaryValue(val);
        }

        /**
         * Always writes uppercase digits, so 0aF3 parsed and printed again comes back as 0AF3.
         */
        String toString(Object value) {
            byte[] val = ((BinaryValue) value).getValue();
            char[] chars = new char[val.length * 2];
            for (int i = 0; i < chars.length; i += 2) {
                int c2 = (int) val[i/2];
                // The mask is needed because a negative byte sign-extends: -13 shifted right by
                // four gives -1, and the mask turns it into 15.
                int c1 = (c2 >> 4) & 0xF;
                c2 &= 0xF;
                if (c1 < 10) {
                    c1 = '0' + c1;
                } else {
                    c1 = 'A' + (c1 - 10);
                }
                if (c2 < 10) {
                    c2 = '0' + c2;
                } else {
                    c2 = 'A' + (c2 - 10);
                }
                chars[i] = (char) c1;
                chars[i+1] = (char) c2;
            }
            return new String(chars);
        }
    }

    private static class t_binary_base64 extends t_binary_base {

        Object valueOf(String data) throws Exception {
            // The MIME decoder ignores characters outside the Base64 alphabet, such as line
            // breaks, rather than rejecting them.
            return new BinaryValue(java.util.Base64.getMimeDecoder().decode(data));
        }

        String toString(Object value) {
            // The MIME encoder splits output into lines of at most 76 characters separated by
            // CRLF.
            return java.util.Base64.getMimeEncoder().encodeToString(((BinaryValue) value).getValue());
        }
    }

    private static class t_list extends ValueType {

        long length(Object value)  {
            // The length of a list value is its item count, as built by SimpleTypeImpl's list
            // branch.
            return ((List) value).size();
        }
    }

    private static class t_time_duration extends ValueType {

        Object valueOf(String data) throws Exception {
            return new TimeDuration(data);
        }
    }

    /**
     * Keeps the two durations given at construction and passes them unchanged to each
     * RecurringDuration it parses.
     */
    private static class t_recurring_duration extends ValueType {

        private TimeDuration period;
        private TimeDuration duration;

        t_recurring_duration(TimeDuration period, TimeDuration duration) {
            this.period = period;
            this.duration = duration;
        }

        Object valueOf(String data) throws Exception {
            return new RecurringDuration(data, period, duration);
        }
    }
}
