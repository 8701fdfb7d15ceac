/*
 * Holds the shared state and steps for XKMS clients that register or revoke keys backed by a local
 * KeyStore. A subclass fills the protected fields (store location and passwords, alias, name
 * attributes, auth data, server URL, flags) and then calls doRegister or doRevoke. Each command
 * loads the store once, builds a key-name string from the name attributes and sends an XKMS
 * request over a transport created on first use. A successful registration adds a key entry and
 * marks the store changed, so the later saveKeyStore call writes it back.
 */
package com.fentelor.xkms.tools;

import com.fentelor.messaging.InsecureTransportException;
import com.fentelor.messaging.XmlMessageException;
import com.fentelor.messaging.XmlTransport;
import com.fentelor.messaging.XmlTransportDoc;
import com.fentelor.messaging.XmlTransportSOAP;
import com.fentelor.xkms.client.XKMSAuthInfo;
import com.fentelor.xkms.client.XKMSException;
import com.fentelor.xkms.client.XKMSKeyData;
import com.fentelor.xkms.client.XKMSKeyName;
import com.fentelor.xkms.client.XKMSRegister;
import com.fentelor.xkms.client.XKMSRegisterResponse;
import com.fentelor.xkms.client.XKMSRevoke;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;

/**
 * StoreXKMS - Common routines for XKMS clients which interact with a KeyStore.
 */
class StoreXKMS {
	public static final String DEFAULT_KEYSTORE_NAME = ".keystore";

	static final File homeDir = new File(System.getProperty("user.home"));
	static XmlTransport debugTransport = new XmlTransportDoc(System.out);		/* used to debug */

	private XmlTransport transport = null;

	private boolean keyStoreLoaded = false;
	private boolean keyStoreChanged = false;

	protected String alias = null;

	protected KeyStore keyStore = null;
	protected String keyStorePass = null;
	protected String keyStoreName = null;
	/**
	 * Default location in the user's home directory; loadKeyStore replaces it when keyStoreName is
	 * set.
	 */
	private File keyStoreFile = new File(homeDir, DEFAULT_KEYSTORE_NAME);

	protected boolean debugMode = false;
	protected boolean verboseMode = false;

	protected int keySize = 2048;

	protected String keyAlgorithm = "RSA";
	protected String keyStoreType = "JKS";
	protected String keyPass;
	protected URL serverURL;
	protected String revokePass;

	protected String commonName;
	protected String corp;
	protected String org;
	protected String city;
	protected String state;
	protected String country;
	protected String email;
	protected String jurisdiction;
	private String keyName;

	protected String sharedSecret;
	protected String raAlias;	// Reg. Auth. alias
	protected String raPass;

	public StoreXKMS() { }

	public void outln(String message) {
		if (verboseMode || debugMode) {
			System.out.println(message);
		}
	}

	/**
	 * The transport is created once and cached, so debugMode and serverURL must already be set at
	 * the first call.
	 */
	private XmlTransport getTransport() {
		if (transport == null) {
			if (debugMode) {
				transport = debugTransport;
			} else {
				transport = new XmlTransportSOAP(serverURL, System.out);
			}
		}
		return transport;
	}

	public void addProvider(String providerClassName) {
		outln("Adding Provider: " + providerClassName);
		try {
			Class providerClass = Class.forName(providerClassName);
			Provider provider =
					(Provider) providerClass.newInstance();
			// Class.newInstance needs an accessible no-argument constructor; the provider is
			// appended at the lowest preference, and a provider whose name is already installed is
			// not added again.
			Security.addProvider(provider);
		} catch (ClassNotFoundException cnf) {
			throw new RuntimeException("Provider class not found: "
					+ providerClassName);
		} catch (InstantiationException inst) {
			throw new RuntimeException("Error instantiating class: "
					+ providerClassName + ": " + inst);
		} catch (IllegalAccessException ia) {
			throw new RuntimeException("Error instantiating class: "
					+ providerClassName + ": " + ia);
		}
	}

	public void addProviders(List providerList) {
		Iterator iter = providerList.iterator();
		while (iter.hasNext()) {
			String classname = (String) iter.next();
			addProvider(classname);
		}
	}

	public void loadKeyStore()
			throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		// Guarded so repeated calls reuse the loaded store; keyStorePass must be non-null here or
		// toCharArray fails.
		if (!keyStoreLoaded) {
			if (keyStoreName != null) {
				keyStoreFile = new File(keyStoreName);
			}
			if (keyStoreType == null) {
				keyStoreType = "JKS";
			}
			keyStore = KeyStore.getInstance(keyStoreType);
			char[] storePass = keyStorePass.toCharArray();
			// An existing file is read with the store password; otherwise load(null, ...) starts
			// an empty store that is created on disk only if saveKeyStore later finds a change.
			if (keyStoreFile.exists()) {
				InputStream keyStoreIn = new FileInputStream(keyStoreFile);
				try {
					keyStore.load(keyStoreIn, storePass);
				} finally {
					keyStoreIn.close();
				}
			} else {
				outln("New KeyStore (" + keyStoreFile + ") ...");
				keyStore.load(null, storePass);
			}
			keyStoreLoaded = true;
		}
	}

	/**
	 * Appends "name=value" after the current separator and returns "&" for the next pair; a null
	 * value adds nothing and keeps the separator, so the first present value always gets "?".
	 */
	private String addURL(StringBuffer urlBuffer, String sep,
	                      String name, String value) {
		if (value != null) {
			urlBuffer.append(sep);
			urlBuffer.append(name);
			urlBuffer.append("=");
			urlBuffer.append(value);
			return "&";
		} else {
			return sep;
		}
	}
	private void buildKeyName() {
		String sep = "?";
		// With commonName null and corp "Acme", the result is the base string followed by
		// "?company=Acme"; values are appended as given.
		StringBuffer urlBuffer = new StringBuffer("http://xkms.example/key");
		sep = addURL(urlBuffer, sep, "common_name", commonName);
		sep = addURL(urlBuffer, sep, "company", corp);
		sep = addURL(urlBuffer, sep, "org_unit", org);
		sep = addURL(urlBuffer, sep, "locality", city);
		sep = addURL(urlBuffer, sep, "state", state);
		sep = addURL(urlBuffer, sep, "country", country);
		sep = addURL(urlBuffer, sep, "mail_email", email);
		sep = addURL(urlBuffer, sep, "jurisdiction", jurisdiction);
		keyName = urlBuffer.toString();
		outln("<KeyName>" + keyName + "</KeyName>");
	}

	protected KeyPair genKeyPair(String algorithm, int keySize)
			throws NoSuchAlgorithmException, XKMSException {
		outln("Generating " + keySize + " bit " + algorithm + " Keypair ...");
		long startTime = System.currentTimeMillis();
		KeyPairGenerator keyGen =
				KeyPairGenerator.getInstance(algorithm);
		keyGen.initialize(keySize);
		KeyPair result = keyGen.generateKeyPair();
		long duration = System.currentTimeMillis() - startTime;
		outln(" took " + (duration / 1000.0) + " seconds.");
		return result;
	}

	public void doRegister()
			throws IOException, GeneralSecurityException, InsecureTransportException, XmlMessageException {
		outln("doRegister()");
		loadKeyStore();

		buildKeyName();

		KeyPair keyPair = genKeyPair(keyAlgorithm, keySize);

		XKMSKeyName xkmsKeyName = new XKMSKeyName(keyName);
		XKMSKeyData xkmsKeyData = new XKMSKeyData(keyPair, xkmsKeyName);
		// With an RA alias, the request is authenticated with that alias's certificate and private
		// key from the loaded store, unlocked with raPass; otherwise the shared secret is used.
		XKMSAuthInfo xkmsAuthInfo = (raAlias != null)
				? new XKMSAuthInfo(revokePass, (X509Certificate) keyStore.getCertificate(raAlias),
						(PrivateKey) keyStore.getKey(raAlias, raPass.toCharArray()))
				: new XKMSAuthInfo(revokePass, sharedSecret);
		XKMSRegister xkmsRegister = new XKMSRegister(xkmsKeyData, xkmsAuthInfo);

		long startReg = System.currentTimeMillis();
		outln("Registering ...");
		XKMSRegisterResponse resp = xkmsRegister.sendRequest(getTransport());
		long regduration = System.currentTimeMillis() - startReg;
		outln("Registered in " + (regduration / 1000.0) + " seconds.");

		// In debug mode the response is not inspected and the store stays unchanged.
		if (!debugMode) {
			if (resp.getStatus() == true) {
				Key privateKey = keyPair.getPrivate();
				char[] keyPassCA = keyPass.toCharArray();
				X509Certificate[] certChain = resp.getChain();
				// Overwrites any existing entry under alias; the key is protected with keyPass and
				// stored with the certificate chain returned by the server.
				keyStore.setKeyEntry(alias, privateKey, keyPassCA, certChain);
				keyStoreChanged = true;
			} else {
				System.err.println("Got status error");
			}
		}
	}

	public void doRevoke()
			throws IOException, GeneralSecurityException, InsecureTransportException, XmlMessageException {
		outln("doRevoke()");
		loadKeyStore();

		buildKeyName();

		outln("Revoking ...");
		// The key is identified by the same key-name string that registration builds from the same
		// attributes.
		new XKMSRevoke(keyName, revokePass).sendRequest(getTransport());
		outln("Revoked.");
	}

	public void changedKeyStore() {
		keyStoreChanged = true;
	}

	public void saveKeyStore()
			throws IOException, NoSuchAlgorithmException, KeyStoreException, CertificateException {
		// Save key store
		if (keyStoreChanged) {
			char[] storePass = keyStorePass.toCharArray();
			outln("Saving KeyStore to " + keyStoreFile + " ...");
			ByteArrayOutputStream keyStoreBytes = new ByteArrayOutputStream();
			// Serializing to memory first means a failing store() leaves the existing file
			// untouched; only then is the file deleted and rewritten.
			keyStore.store(keyStoreBytes, storePass);
			keyStoreFile.delete();
			FileOutputStream keyStoreOS = new FileOutputStream(keyStoreFile);
			try {
				keyStoreBytes.writeTo(keyStoreOS);
			} finally {
				keyStoreOS.close();
			}
		}
	}
}
