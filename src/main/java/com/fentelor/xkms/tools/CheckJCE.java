/*
 * Lists every installed security provider, then, for each class name in the algorithms properties
 * resource (sorted by a TreeMap), reflectively calls its static getInstance(String) once per
 * whitespace-separated algorithm name and prints which provider answered. Per-algorithm failures
 * and unknown classes are reported inline and the scan continues. Any other exception ends the
 * whole scan and is printed to standard error.
 */
package com.fentelor.xkms.tools;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Provider;
import java.security.Security;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * CheckJCE - Test JCE
 */
public class CheckJCE {
	static final String ALGORITHM_RESOURCE = "/com/fentelor/xkms/tools/Algorithms.properties";
	/**
	 * Parameter signature used to look up the one-argument getInstance(String) factory on each
	 * listed class.
	 */
	static final Class[] stringArg = new Class[] { String.class };

	/**
	 * Execute the main processing of this class, after the command line
	 * arguments have been parsed.
	 */
	public void run() {
		try {
			System.out.println("Providers:");
			Provider[] providers = Security.getProviders();
			for (int i = 0; i < providers.length; i++) {
				System.out.println((i + 1) + ": " + providers[i]);
			}
			System.out.println("");

			Properties alg = Useful.getPropertyResource(ALGORITHM_RESOURCE);
			// Copying into a TreeMap orders the output by class name; values are still read from
			// the original Properties.
			Map algTree = new TreeMap(alg);
			Iterator algIter = algTree.keySet().iterator();
			// Reused for every call; the cast to Object[] passes it as the argument array rather
			// than as one vararg.
			String[] actArg = new String[1];
			while (algIter.hasNext()) {
				String algClassName = (String) algIter.next();
				String algs = alg.getProperty(algClassName);
				try {
					Class algClass = Class.forName(algClassName);
					// A class without a public getInstance(String) throws NoSuchMethodException,
					// which is not caught here and ends the whole scan.
					Method getInstance = algClass.getMethod("getInstance",
							stringArg);
					StringTokenizer algToks = new StringTokenizer(algs);
					while (algToks.hasMoreTokens()) {
						String algorithm = algToks.nextToken();
						actArg[0] = algorithm;
						System.out.print(algClassName + ".getInstance("
								+ algorithm + ")");
						// The line is left open so the result or error is appended to it.
						System.out.flush();
						try {
							Object algObj = getInstance
									.invoke(null, (Object[]) actArg);
							Method getProvider = algClass.getMethod(
									"getProvider", new Class[] {});
							Provider algProvider = (Provider) getProvider
									.invoke(algObj, new Object[] {});
							System.out.println("\t= " + algProvider);
						} catch (InvocationTargetException itex) {
							System.out.println("\t### "
									+ itex.getTargetException());
						}
					}
				} catch (ClassNotFoundException cnfex) {
					System.out.println(algClassName + "\t### not found!");
				}
			}
		} catch (UsageException usage) {
			usage(usage.getMessage());
		} catch (Exception except) {
			System.err.println("Unhandled Exception: " + except);
			except.printStackTrace(System.err);
		}
	}

	static final String USAGE_RESOURCE = "/com/fentelor/xkms/tools/CheckJCE.usage";

	private static void usage(String message) {
		try {
			System.err.println("usage: " + message);
			Useful.printResource(System.err, USAGE_RESOURCE);
		} catch (Exception except) {
			System.err.println("Can not print usage: " + except);
			except.printStackTrace(System.err);
		}
		System.exit(1);
	}

	/**
	 * Entry point for running application.
	 */
	public static void main(String[] argv) {
		try {
			System.out.println("Running " + CheckJCE.class + " ...");
			System.out.println("");
			Map args = Useful.parseCommand(argv);

			// Dump arguments
			Useful.list(System.out, args);

			CheckJCE tool = new CheckJCE();
			tool.run();
		} catch (Throwable e) {
			System.out.println("Caught Exception " + e.getMessage());
			e.printStackTrace();
		}
	}
}
