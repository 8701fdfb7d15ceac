/*
 * Holds a global output stream and verbosity level for level-filtered debug lines.
 */
package com.fentelor.xkms.tools;

import java.io.PrintStream;

/**
 * Debug printing class
 */

class Debug {
	private static PrintStream stream = null;
	private static int level = 1;

	static void setPrintStream(PrintStream stream) {
		Debug.stream = stream;
	}

	static PrintStream getPrintStream() {
		return (stream);
	}

	static void setLevel(int level) {
		Debug.level = level;
	}

	static int getLevel() {
		return (level);
	}

	static void out(String s, int level) {
		// Nothing prints until a stream is set; with level 1, out(s, 2) is dropped and out(s, 1)
		// prints "[1]: s".
		if (Debug.level >= level && stream != null) {
			stream.println("[" + level + "]: " + s);
		}
	}

}
