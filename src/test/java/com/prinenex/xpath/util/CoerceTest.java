/*
 * Checks Coerce conversions between numbers and strings, in both directions.
 */
package com.prinenex.xpath.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class CoerceTest {

    @Test
    public void numbersToStringKeepAllFractionDigits() {
        assertEquals("3.14159", Coerce.toString(new Double(3.14159)));
        assertEquals("21.25", Coerce.toString(new Double(21.25)));
        assertEquals("0.3333333333333333", Coerce.toString(new Double(1.0 / 3)));
        // Small values are written without an exponent, and whole numbers without .0, as -2 shows.
        assertEquals("0.0000001", Coerce.toString(new Double(0.0000001)));
        assertEquals("-2", Coerce.toString(new Double(-2)));
    }

    @Test
    public void stringsToNumberTakeWholeTrimmedText() {
        assertEquals(12, Coerce.toNumber(" 12\n").doubleValue(), 0);
        assertEquals(-0.5, Coerce.toNumber("-.5").doubleValue(), 0);
        // Only whole trimmed text counts as a number: trailing letters, exponent notation and
        // empty text all give NaN, while a leading minus before .5 is accepted.
        assertTrue(Double.isNaN(Coerce.toNumber("12abc").doubleValue()));
        assertTrue(Double.isNaN(Coerce.toNumber("1e3").doubleValue()));
        assertTrue(Double.isNaN(Coerce.toNumber("").doubleValue()));
    }
}
