/*
 * Checks that parseISODateTime turns fractional seconds into milliseconds: ".5" gives 500, ".250"
 * gives 250, and ".1234" gives 123, so digits past the third are dropped.
 */
package com.fentelor.datatypes;

import static org.junit.Assert.*;

import org.junit.Test;

public class DateTimeTest {

    @Test
    public void fractionalSecondsAreScaledToMilliseconds() throws Exception {
        long second = DateTime.parseISODateTime("2001-02-03T04:05:06Z").getTime();
        assertEquals(second + 500, DateTime.parseISODateTime("2001-02-03T04:05:06.5Z").getTime());
        assertEquals(second + 250, DateTime.parseISODateTime("2001-02-03T04:05:06.250Z").getTime());
        assertEquals(second + 123, DateTime.parseISODateTime("2001-02-03T04:05:06.1234Z").getTime());
    }
}
