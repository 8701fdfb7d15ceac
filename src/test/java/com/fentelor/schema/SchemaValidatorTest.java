/*
 * Runs SchemaValidator.main on an instance document against the order2000 schema and checks what
 * it prints to System.out. A valid instance must print nothing. The bad instance must report
 * pattern, maxExclusive, scale, fixed-value and missing-required-attribute errors, with the last
 * of these ending the output.
 */
package com.fentelor.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SchemaValidatorTest {

	static String run(String instance) throws Exception {
		String r = "src/test/resources/schema/";
		// System.out is swapped for a buffer so the validator's messages can be checked, and it is
		// put back in finally even if main throws.
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			SchemaValidator.main(new String[] { r + instance, r + "order2000.xsd" });
		} finally {
			System.setOut(old);
		}
		// Carriage returns are stripped so the end-of-output check below holds with either
		// line-ending style.
		return buf.toString().replace("\r", "");
	}

	@Test
	public void validInstancePrintsNothing() throws Exception {
		assertEquals("", run("order2000.xml"));
	}

	@Test
	public void invalidInstancePrintsTheErrors() throws Exception {
		String out = run("order2000-bad.xml");
		assertTrue(out, out.contains("Value \"AB-1234\" is not valid for the type urn:order2000:Code: pattern"));
		assertTrue(out, out.contains("Value \"2100-01-01\" is not valid for the type urn:order2000:Due: maxExclusive"));
		assertTrue(out, out.contains("Value \"10.555\" is not valid for the type urn:order2000:Price: scale 2"));
		assertTrue(out, out.contains("Attribute version is not valid: its value is not the fixed value [cvc-attribute.1.3]"));
		// endsWith makes the missing-id error the final line, so the order of the reported errors
		// matters here.
		assertTrue(out, out.endsWith("required attribute id is missing [cvc-complex-type.1.4]\n"));
	}
}
