/*
 * Checks that JarVersion.main prints the project version. The expected value is the text of the
 * first <version> element in pom.xml, which is read relative to the working directory. It must
 * equal the printed output with surrounding whitespace trimmed.
 */
package com.fentelor.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

public class JarVersionTest {

    @Test
    public void printsThePomVersion() throws Exception {
        // find takes the first match in the file, so the expected value is whatever <version>
        // appears earliest in pom.xml.
        Matcher m = Pattern.compile("<version>([^<]+)</version>").matcher(new String(Files.readAllBytes(Paths.get("pom.xml")), "UTF-8"));
        assertTrue(m.find());
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            JarVersion.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        assertEquals(m.group(1), buf.toString().trim());
    }
}
