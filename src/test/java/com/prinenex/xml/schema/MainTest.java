/*
 * Runs the schema validation command on an instance and a schema from the test resources and
 * checks the printed report. The report is framed by begin and end lines, with one line for each
 * error between them.
 */
package com.prinenex.xml.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MainTest {

	static final String R = "src/test/resources/schema/";

	static String run(String instance, String schema) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush makes sure everything main printed is in buf before System.out is restored in
		// finally. Carriage returns are then dropped, so the expected text holds with any line
		// separator.
		System.setOut(new PrintStream(buf, true));
		try {
			Main.main(new String[] { R + instance, R + schema });
		} finally {
			System.setOut(old);
		}
		return buf.toString().replace("\r", "");
	}

	@Test
	public void validInstancePrintsNoError() throws Exception {
		assertEquals("=== Begin validation ===\n=== End validation ===\n", run("order2001.xml", "order2001.xsd"));
	}

	@Test
	public void invalidInstancePrintsEachError() throws Exception {
		String out = run("order2001-bad.xml", "order2001.xsd");
		// The value error for pending is reported first and the fixed-value error for version
		// last, just before the end line.
		assertTrue(out, out.startsWith("=== Begin validation ===\nValue \"pending\" is not valid"));
		assertTrue(out, out.contains("Element <code> is not valid: its value is not valid for the simple type urn:order:Code [cvc-type.1.2.1.3]"));
		assertTrue(out, out.contains("Value \"1999-12-31\" is not valid for the type urn:order:Due: minInclusive"));
		assertTrue(out, out.contains("Value \"10.555\" is not valid for the type null:null: scale 2"));
		assertTrue(out, out.contains("Element <price> is not valid for the complex type urn:order:Price: required attribute currency is missing [cvc-complex-type.1.4]"));
		assertTrue(out, out.contains("Element <note> is not valid: its value is not valid for the simple type urn:order:Code"));
		assertTrue(out, out.endsWith("Attribute version is not valid: its value is not the fixed value [cvc-attribute.1.3]\n=== End validation ===\n"));
	}
}
