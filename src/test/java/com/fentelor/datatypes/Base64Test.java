/*
 * Checks that the datatypes Base64 coder and the digsig Base64 coder each round-trip 301 random
 * bytes, and that the digsig decoder reads the datatypes encoder's text.
 */
package com.fentelor.datatypes;

import static org.junit.Assert.*;

import java.util.Random;
import org.junit.Test;

public class Base64Test {

    @Test
    public void bothCodersRoundTripAndAgree() {
        // 301 is not a multiple of 3, so the encoding ends in padding; the fixed seed 7 gives the
        // same bytes on every run.
        byte[] data = new byte[301];
        new Random(7).nextBytes(data);
        String text = Base64.encode(data);
        assertArrayEquals(data, Base64.decode(text));
        assertArrayEquals(data, com.fentelor.digsig.encode.Base64.decode(
            com.fentelor.digsig.encode.Base64.encode(data)));
        // Ten bytes leave one byte over after three full groups, so the text ends in "==".
        assertEquals("AQIDAAAA/////w==", Base64.encode(new byte[] {1, 2, 3, 0, 0, 0, -1, -1, -1, -1}));
        assertArrayEquals(data, com.fentelor.digsig.encode.Base64.decode(text));
    }
}
