/*
 * Checks Useful.parseCommand. A bare word and a flag with no value map to Boolean.TRUE, a flag
 * followed by a value maps to that string, and a repeated flag gathers its values into a list in
 * order. A trailing -d with nothing after it still counts as a flag.
 */
package com.fentelor.xkms.tools;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class UsefulTest {

	@Test
	public void parseCommandGivesWordsFlagsValuesAndLists() {
		Map args = Useful.parseCommand(new String[] {
			"register", "-v", "-alias", "a", "-provider", "P1", "-provider", "P2", "-d" });
		assertEquals(Boolean.TRUE, args.get("register"));
		assertEquals(Boolean.TRUE, args.get("v"));
		assertEquals("a", args.get("alias"));
		assertEquals(Arrays.asList("P1", "P2"), args.get("provider"));
		assertEquals(Boolean.TRUE, args.get("d"));
	}
}
