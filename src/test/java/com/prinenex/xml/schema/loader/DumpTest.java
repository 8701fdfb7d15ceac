/*
 * Runs the Dump tool on the order schema, with its static out stream pointed at a buffer, and
 * checks the shape of the printed tree. The output must contain parenthesized entries such as a
 * type name and namespace, final flags, a normalized duration facet and attribute references.
 */
package com.prinenex.xml.schema.loader;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DumpTest {

	@Test
	public void dumpPrintsTheComponentTree() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		Dump.out = new PrintStream(buf, true);
		Dump.main(new String[] { "src/test/resources/schema/order2001.xsd" });
		String out = buf.toString();
		assertTrue(out, out.startsWith("(all-types"));
		assertTrue(out, out.contains("(name/uri Order urn:order)"));
		assertTrue(out, out.contains("(isFinal DM_RESTRICTION DM_EXTENSION)"));
		assertTrue(out, out.contains("(maxInclusive P0Y0M30DT0H0M0S)"));
		assertTrue(out, out.contains("(attr-ref"));
		assertTrue(out, out.contains("(all-attributes"));
	}
}
