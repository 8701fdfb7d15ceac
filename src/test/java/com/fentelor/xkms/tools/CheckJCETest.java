/*
 * Runs CheckJCE.main with output captured and checks two things. No line may carry the ### marker.
 * For every class named in the algorithm property resource, each whitespace-separated algorithm
 * name must have a line of the form Class.getInstance(name), then a tab and "= ".
 */
package com.fentelor.xkms.tools;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import org.junit.Test;

public class CheckJCETest {

	@Test
	public void everyAlgorithmHasAProvider() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			CheckJCE.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		String out = buf.toString();
		// Output containing ### fails the test, and the captured text is shown as the message.
		assertFalse(out, out.contains("###"));
		Properties algs = Useful.getPropertyResource(CheckJCE.ALGORITHM_RESOURCE);
		for (Iterator i = algs.keySet().iterator(); i.hasNext(); ) {
			String jcaClass = (String) i.next();
			// StringTokenizer with no delimiters argument splits on whitespace, so one property
			// may list several algorithms for the same class.
			for (StringTokenizer t = new StringTokenizer(algs.getProperty(jcaClass)); t.hasMoreTokens(); )
				assertTrue(out, out.contains(jcaClass + ".getInstance(" + t.nextToken() + ")\t= "));
		}
	}
}
