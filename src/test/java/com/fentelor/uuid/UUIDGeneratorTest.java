/*
 * Runs UUIDTest.main with System.out captured and expects exactly 500 lines. Every line must be
 * different, and each must be a lowercase time-based UUID string.
 */
package com.fentelor.uuid;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import org.junit.Test;

public class UUIDGeneratorTest {

    @Test
    public void uuidTestPrints500DistinctTimeBasedUUIDs() throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            UUIDTest.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        String[] lines = buf.toString().trim().split("\r?\n");
        assertEquals(500, lines.length);
        // Putting the lines in a set drops duplicates, so a size of 500 means all lines differ.
        assertEquals(500, new HashSet<String>(java.util.Arrays.asList(lines)).size());
        // The pattern requires version digit 1 at the start of the third group and a first hex
        // digit of 8, 9, a or b in the fourth group.
        for (String s : lines)
            assertTrue(s, s.matches("[0-9a-f]{8}-[0-9a-f]{4}-1[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}"));
    }
}
