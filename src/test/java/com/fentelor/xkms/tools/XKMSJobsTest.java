/*
 * Drives RegKeyTool and the XKMS client classes against a local XKMS service, started once per
 * class on a free port with a fixed shared secret. Tests register keys under key names built from
 * a company. They then check through Validate requests whether the service reports Valid, Invalid
 * or NoMatch, and that revocation and a wrong secret behave as required. All tests share one
 * service and one transport, and each registers under its own company name, so one test's
 * validations do not match keys registered by another.
 */
package com.fentelor.xkms.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fentelor.messaging.XmlTransport;
import com.fentelor.messaging.XmlTransportSOAP;
import com.fentelor.xkms.client.XKMSAuthInfo;
import com.fentelor.xkms.client.XKMSKeyData;
import com.fentelor.xkms.client.XKMSKeyName;
import com.fentelor.xkms.client.XKMSRegister;
import com.fentelor.xkms.client.XKMSRegisterResponse;
import com.fentelor.xkms.client.XKMSRevoke;
import com.fentelor.xkms.client.XKMSServiceFailureException;
import com.fentelor.xkms.client.XKMSTrustVerifier;
import com.fentelor.xkms.client.XKMSValidate;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xmltrustcenter.verifier.TrustVerificationException;

import stubs.XKMSService;

/** The XKMS jobs against the stand-in service on 127.0.0.1. */
public class XKMSJobsTest {

	/**
	 * The shared secret the service is started with; a registration must present it to be
	 * accepted.
	 */
	static final String SECRET = "Open Sesame";
	/**
	 * The RespondWith items sent with every Validate request.
	 */
	static final String[] RESPOND = { "KeyName", "KeyValue", "Status" };
	static XKMSService service;
	static String url;
	/**
	 * One transport to the service, reused by every request in the class.
	 */
	static XmlTransport transport;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startService() throws Exception {
		// the trust point goes into the test classes folder, which the classpath holds
		service = new XKMSService(new File(XKMSJobsTest.class.getResource("/").toURI()), SECRET);
		// start(0) returns the port the service listens on; the URL is built from it.
		url = "http://127.0.0.1:" + service.start(0) + "/";
		transport = new XmlTransportSOAP(new URL(url));
	}

	@AfterClass
	public static void stopService() {
		service.stop();
	}

	static String keyName(String company) {
		// This builds the same key name that the tool uses for -company alone, so a revoke run
		// with -company finds keys registered by register below.
		return "http://xkms.example/key?company=" + company;
	}

	static XKMSRegisterResponse register(KeyPair keys, String company, String secret) throws Exception {
		XKMSKeyData data = new XKMSKeyData(keys, new XKMSKeyName(keyName(company)));
		// "pass" is the phrase the revoke calls later present, and the second XKMSAuthInfo value
		// is checked against the service's shared secret.
		return new XKMSRegister(data, new XKMSAuthInfo("pass", secret)).sendRequest(transport);
	}

	static KeyPair newKeys() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		return kpg.generateKeyPair();
	}

	static String status(XKMSValidate v) throws Exception {
		// Returns the assertion status string; a key the service cannot match shows up as
		// XKMSServiceFailureException instead.
		return v.sendRequest(transport).getAssertionStatus();
	}

	RegKeyTool tool(String... argv) {
		// parseCommand turns argv into the map that RegKeyTool reads its options from.
		return new RegKeyTool(Useful.parseCommand(argv));
	}

	@Test
	public void registerStoresKeyWithCertificateChain() throws Exception {
		// The keystore lives in this test's own temporary folder and is written by the tool.
		String ks = new File(tmp.getRoot(), "ks.jks").getPath();
		tool("register", "-server", url, "-keystore", ks, "-storepass", "storepw", "-alias", "a",
			"-sharedsecret", SECRET, "-common_name", "Alice", "-company", "Acme").run();
		KeyStore store = KeyStore.getInstance("JKS");
		store.load(new FileInputStream(ks), "storepw".toCharArray());
		Certificate[] chain = store.getCertificateChain("a");
		// The chain holds two certificates, the key's and its issuer's; verify throws if chain[0]
		// was not signed with chain[1]'s key.
		assertEquals(2, chain.length);
		chain[0].verify(chain[1].getPublicKey());
		assertEquals("Valid", status(new XKMSValidate(chain[0].getPublicKey(), RESPOND)));
		// With both -common_name and -company given, the key name carries both as query
		// parameters.
		assertEquals("Valid", status(new XKMSValidate("http://xkms.example/key?common_name=Alice&company=Acme", RESPOND)));
	}

	@Test
	public void registerWithWrongSharedSecretIsRefused() throws Exception {
		try {
			register(newKeys(), "Refused", "not the secret");
			fail("registered with a wrong shared secret");
		} catch (XKMSServiceFailureException e) {
			// A wrong secret must fail with the error code AuthenticationFailed.
			assertEquals("AuthenticationFailed", e.getErrorCode());
		}
	}

	@Test
	public void validateByNameKeyAndCertificate() throws Exception {
		KeyPair keys = newKeys();
		XKMSRegisterResponse reg = register(keys, "Validated", SECRET);
		// The service must return the registered public key unchanged.
		assertArrayEquals(keys.getPublic().getEncoded(), reg.getPublicKey().getEncoded());
		assertEquals("Valid", status(new XKMSValidate(keyName("Validated"), RESPOND)));
		assertEquals("Valid", status(new XKMSValidate(keys.getPublic(), RESPOND)));
		// The certificate from the register response validates like the name and the key do.
		assertEquals("Valid", status(new XKMSValidate(reg.getCert(), RESPOND)));
		try {
			status(new XKMSValidate(newKeys().getPublic(), RESPOND));
			fail("an unknown key validated");
		} catch (XKMSServiceFailureException e) {
			// An unregistered key must fail with the result code NoMatch.
			assertEquals("NoMatch", e.getResultCode());
		}
	}

	@Test
	public void revokeNeedsThePassPhrase() throws Exception {
		KeyPair keys = newKeys();
		register(keys, "Revoked", SECRET);
		String ks = new File(tmp.getRoot(), "ks.jks").getPath();
		String[] args = { "revoke", "-server", url, "-keystore", ks, "-storepass", "storepw",
			"-company", "Revoked", "-revokepass", "wrong" };
		// run does not throw on a wrong revoke phrase; the key staying Valid is what shows the
		// refusal.
		tool(args).run();
		assertEquals("Valid", status(new XKMSValidate(keys.getPublic(), RESPOND)));
		// The last argument is the -revokepass value, and it is replaced with the phrase given at
		// registration.
		args[args.length - 1] = "pass";
		tool(args).run();
		assertEquals("Invalid", status(new XKMSValidate(keys.getPublic(), RESPOND)));
	}

	@Test
	public void trustVerifierAcceptsRegisteredChainAndRefusesRevoked() throws Exception {
		KeyPair keys = newKeys();
		X509Certificate[] chain = register(keys, "Trusted", SECRET).getChain();
		XKMSTrustVerifier verifier = new XKMSTrustVerifier(transport);
		// Before revocation, both the chain and the key with its name must pass without an
		// exception.
		verifier.verifyTrust(chain);
		verifier.verifyTrust(keys.getPublic(), keyName("Trusted"));
		// The key is revoked directly through the client with the registration phrase.
		new XKMSRevoke(keys.getPublic(), "pass").sendRequest(transport);
		try {
			// After revocation, the same chain must throw TrustVerificationException.
			verifier.verifyTrust(chain);
			fail("a revoked certificate was trusted");
		} catch (TrustVerificationException e) {
		}
	}

	@Test
	public void validateByNameWithoutQuery() throws Exception {
		// The key name has no query string, showing that lookup by name also works for plain
		// names.
		String name = "http://xkms.example/key/plain";
		new XKMSRegister(new XKMSKeyData(newKeys(), new XKMSKeyName(name)), new XKMSAuthInfo("pass", SECRET)).sendRequest(transport);
		assertEquals("Valid", status(new XKMSValidate(name, RESPOND)));
	}
}
