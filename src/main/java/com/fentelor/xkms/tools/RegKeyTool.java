/*
 * Command-line client that turns parsed options into the fields of StoreXKMS and then runs one
 * command. run() first reads the debug and verbose flags, then takes the first of "register" or
 * "revoke" present in the map, validates its options and calls doRegister or doRevoke. Option
 * values are typed by shape: a String is a single value, a List means the option was repeated. Bad
 * usage becomes a UsageException, which prints the usage resource and exits with status 1.
 * Afterwards the key store is saved, which writes only if a command changed it.
 */
package com.fentelor.xkms.tools;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Map;

/**
 * RegKeyTool - XML Key Registration Service (XKRSS) Client Tool
 */

class RegKeyTool extends StoreXKMS implements Runnable {
	private Map argMap;

	static final String[] COMMANDS = { "register", "revoke" };

	public RegKeyTool() { }
	public RegKeyTool(Map argMap) {
		setArgMap(argMap);
	}

	public Map getArgMap() {
		return argMap;
	}

	public void setArgMap(Map argMap) {
		this.argMap = argMap;
	}

	private boolean isListArg(String argName) {
		Object result = argMap.get(argName);
		if (result == null)
			return false;
		return (result instanceof List);
	}

	private List getListArg(String argName) {
		return (List) argMap.get(argName);
	}

	/**
	 * A missing option yields null unless required; a repeated option (a List) and a value of any
	 * other type are both rejected with a usage message.
	 */
	private String getStringArg(String argName, boolean required) {
		Object result = argMap.get(argName);
		if (result == null) {
			if (required) {
				throw new UsageException("Missing required argument -" + argName + "!");
			} else {
				return (String) result;
			}
		} else if (result instanceof String) {
			return (String) result;
		} else if (result instanceof List) {
			throw new UsageException("Only one -" + argName + " allowed!");
		} else {
			throw new UsageException("Argument -" + argName + " must be followed by a value!");
		}
	}

	/**
	 * Falls back to defaultValue only when the option is absent; a repeated or malformed option
	 * still throws.
	 */
	private String getStringArg(String argName, String defaultValue) {
		String result = getStringArg(argName, false);
		if (result == null) {
			return defaultValue;
		} else {
			return result;
		}
	}

	private String getStringArg(String argName) {
		return getStringArg(argName, true);
	}

	public void initKeyStore()
			throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		keyStoreName = getStringArg("keystore", false);
		keyStoreType = getStringArg("storetype", "JKS");
		keyStorePass = getStringArg("storepass");
		outln("*** keyStorePass=********");
	}

	public void initKeyName() {
		commonName = getStringArg("common_name",	null);
		// The fallbacks are evaluated innermost first and all eagerly, so a repeated -corp throws
		// even when -company is given; otherwise -company wins, then -corporation, then -corp.
		corp = getStringArg("company",		getStringArg("corporation",		getStringArg("corp",	null)));
		org = getStringArg("department",	getStringArg("org_unit",		getStringArg("unit",	null)));
		city = getStringArg("locality",		getStringArg("city",			null));
		state = getStringArg("province",	getStringArg("state",			null));
		country = getStringArg("country",	null);
		email = getStringArg("email",		getStringArg("mailto",			getStringArg("mail_email",	null)));
		jurisdiction = getStringArg("jurisdiction",	null);
		// At least one of these must identify the key owner.
		if (corp == null && jurisdiction == null) {
			throw new UsageException("Either -company or -jurisdiction are required!");
		}
	}

	private void registerArgs() throws IOException, GeneralSecurityException {
		outln("registerArgs()");
		if (isListArg("provider")) {
			addProviders(getListArg("provider"));
		} else {
			String provider = getStringArg("provider", false);
			if (provider != null) {
				addProvider(provider);
			}
		}
		Provider[] providers = Security.getProviders();
		for (int i = 0; i < providers.length; i++) {
			outln(i + ": " + providers[i]);
		}
		initKeyStore();
		alias = getStringArg("alias");
		// Passwords cascade: the key password defaults to the store password, and the revocation
		// password defaults to the key password.
		keyPass = getStringArg("keypass",	keyStorePass);
		revokePass = getStringArg("revokepass", keyPass);
		sharedSecret = getStringArg("sharedsecret",		getStringArg("shared_secret",	null));
		raAlias = getStringArg("ra",			null);
		raPass = getStringArg("rapass",		keyStorePass);
		if (sharedSecret == null && raAlias == null) {
			throw new UsageException("Either -sharedsecret or -ra are required!");
		}

		// debugMode is set in run() before this is called, so no server URL is required in debug
		// mode.
		if (!debugMode) {
			serverURL = new URL(getStringArg("server"));
		}

		initKeyName();
	}

	private void revokeArgs() throws IOException, GeneralSecurityException {
		outln("revokeArgs()");
		initKeyStore();
		keyPass = getStringArg("keypass",	keyStorePass);
		revokePass = getStringArg("revokepass", keyPass);
		if (!debugMode) {
			serverURL = new URL(getStringArg("server"));
		}
		initKeyName();
	}

	/**
	 * Execute the main processing of this class, after the command line
	 * arguments have been parsed.
	 */
	public void run() {
		try {
			// Set before the command's argument checks, which read debugMode to decide whether
			// -server is required.
			debugMode = argMap.containsKey("d") || argMap.containsKey("debug");
			verboseMode = argMap.containsKey("v") || argMap.containsKey("verbose");

			for (int cidx = 0; cidx < COMMANDS.length; cidx++) {
				if (argMap.containsKey(COMMANDS[cidx])) {
					// Cases match positions in COMMANDS, so reordering that array changes which
					// command runs; register is checked first and wins if both are given.
					switch (cidx) {
						case 0:
							registerArgs();
							doRegister();
							return;
						case 1:
							revokeArgs();
							doRevoke();
							return;
					}
				}
			}
			throw new UsageException("No command found");
		} catch (UsageException usage) {
			usage(usage.getMessage());
		} catch (Exception except) {
			System.err.println("Unhandled Exception: " + except);
			except.printStackTrace(System.err);
		} finally {
			// Reached after a command returns or after a non-usage exception; saveKeyStore writes
			// only when a key entry was added.
			try {
				saveKeyStore();
			} catch (Exception except) {
				System.err.println("Error saving key store: " + except);
			}
		}
	}
	static final String USAGE_RESOURCE = "/com/fentelor/xkms/tools/RegKeyTool.usage";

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
			System.out.println("Running " + RegKeyTool.class + " ...");
			System.out.println("");
			Map args = Useful.parseCommand(argv);

			// Dump arguments
			Useful.list(System.out, args);

			RegKeyTool tool = new RegKeyTool(args);
			tool.run();
		} catch (Exception e) {
			System.out.println("Caught Exception " + e.getMessage());
			e.printStackTrace();
		}
	}
}
