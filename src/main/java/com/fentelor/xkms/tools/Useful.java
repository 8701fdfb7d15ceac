package com.fentelor.xkms.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Useful - resources and command-line parsing shared by the tools.
 */
class Useful {

	private static InputStream openResource(String absPath) throws IOException {
		InputStream in = Useful.class.getResourceAsStream(absPath);
		if (in == null) {
			throw new IOException("Resource not found: " + absPath);
		}
		return in;
	}

	/**
	 * Loads a properties resource from the class path.
	 */
	static Properties getPropertyResource(String absPath) throws IOException {
		InputStream in = openResource(absPath);
		try {
			Properties props = new Properties();
			props.load(in);
			return props;
		} finally {
			in.close();
		}
	}

	/**
	 * Copies a text resource from the class path to out.
	 */
	static void printResource(PrintStream out, String absPath) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(openResource(absPath)));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				out.println(line);
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * Parses a command line: "-name value" gives name = value (a List of values
	 * when the name repeats), "-name" without a value gives name = Boolean.TRUE,
	 * and a bare word gives word = Boolean.TRUE.
	 */
	static Map parseCommand(String[] argv) {
		Map args = new LinkedHashMap();
		for (int i = 0; i < argv.length; i++) {
			String arg = argv[i];
			if (!arg.startsWith("-")) {
				args.put(arg, Boolean.TRUE);
				continue;
			}
			String name = arg.substring(1);
			if (i + 1 >= argv.length || argv[i + 1].startsWith("-")) {
				args.put(name, Boolean.TRUE);
				continue;
			}
			String value = argv[++i];
			Object old = args.get(name);
			if (old instanceof List) {
				((List) old).add(value);
			} else if (old instanceof String) {
				List values = new ArrayList();
				values.add(old);
				values.add(value);
				args.put(name, values);
			} else {
				args.put(name, value);
			}
		}
		return args;
	}

	/**
	 * Prints one "name = value" line per argument.
	 */
	static void list(PrintStream out, Map args) {
		for (Iterator iter = args.entrySet().iterator(); iter.hasNext(); ) {
			Map.Entry entry = (Map.Entry) iter.next();
			out.println(entry.getKey() + " = " + entry.getValue());
		}
	}
}
