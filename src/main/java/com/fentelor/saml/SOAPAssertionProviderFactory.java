/*
 * Creates SOAP assertion providers that all talk to one service URL. It inherits the signing key,
 * verifying key, trust verifier, default authenticity and flags from XMLSecurityParameters. Each
 * factory method builds a fresh SOAPAssertionProvider from the current values of those settings
 * and the message log. The trust verifier starts as a class-wide default, built once from a
 * keystore resource stored beside this class, or as a verifier that accepts every signer when the
 * skipTrustCheck system property is true.
 */
package com.fentelor.saml;

import com.fentelor.saml.authorities.AssertionProvider;
import com.fentelor.saml.authorities.AssertionProviderFactory;
import com.fentelor.saml.authorities.AttributeStatementProvider;
import com.fentelor.saml.authorities.AuthNStatementProvider;
import com.fentelor.saml.authorities.AuthZDecisionStatementProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import org.xmltrustcenter.verifier.AllPermissiveTrustVerifier;
import org.xmltrustcenter.verifier.TrustVerifier;
import org.xmltrustcenter.verifier.X509TrustVerifier;

public class SOAPAssertionProviderFactory
		extends XMLSecurityParameters
		implements AssertionProviderFactory {

	// trust points are kept in a static variable so that they are loaded only once
	private static TrustVerifier defaultTrustVerifier;

	/**
	 * Fixed at construction, since the class has no setter for it.
	 */
	private URL serviceURL;
	private PrintStream messageLog;


	/**
	 * Constructs a SOAP AssertionProvider factory. The assertion
	 * providers produced by this factory will initially use the
	 * default trust verifier.
	 *
	 * @param serviceURL Service URL for attribute providers
	 */
	public SOAPAssertionProviderFactory(URL serviceURL) throws Exception {
		// Must run before the assignment below, because it fills the static field that the next
		// lines read. A keystore loading failure propagates out of this constructor.
		initDefaultVerifier();

		this.serviceURL = serviceURL;
		// This is only the starting value of the inherited field. Every provider built later
		// receives whatever trustVerifier holds at that time.
		this.trustVerifier = defaultTrustVerifier;
	}

	private void initDefaultVerifier()
			throws KeyStoreException, GeneralSecurityException, IOException {
		// the keystore is loaded on first construction of a factory
		if (defaultTrustVerifier == null) {
			// Boolean.getBoolean is true only when the system property exists and equals "true",
			// ignoring case. The banner prints once, because the null guard above stops the
			// verifier from being built again.
			if (Boolean.getBoolean("com.fentelor.saml.skipTrustCheck")) {
				System.err.println("***************** WARNING ******************");
				System.err.println("SAML message signer trust checking disabled!");
				System.err.println("***************** WARNING ******************");
				defaultTrustVerifier = new AllPermissiveTrustVerifier();
			} else {
				final Class cl = SOAPAssertionProviderFactory.class;

				// Uses the JVM's default keystore type, so the resource must be in that format.
				final KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
				// pilot trust points are preferred, production ones are the fallback
				InputStream is = cl.getResourceAsStream("trustpoints.pilot");
				// The pilot resource wins when both exist. The prod resource is tried only if the
				// pilot one is absent.
				if (is == null) {
					is = cl.getResourceAsStream("trustpoints.prod");
				}
				// Neither resource was found, so no default verifier is set, and the next
				// construction will try again.
				if (is == null) {
					throw new IOException("Resource not found: com/fentelor/saml/trustpoints.prod");

				}

				// The stream is loaded with a null password, and the loaded keystore becomes the
				// trust anchor set for X509TrustVerifier.
				try {
					ks.load(is, null);
				} finally {
					is.close();
				}
				defaultTrustVerifier = new X509TrustVerifier(ks);
			}
		}
	}


	public URL getURL() {
		return serviceURL;
	}

	public PrintStream getMessageLog() {
		return messageLog;
	}

	/**
	 * By default, no SOAP messages are logged (<code>messageLog</code> == Null).
	 *
	 * @param messageLog Saves SOAP messages sent and received using log output stream
	 *                   may be null
	 */
	public void setMessageLog(PrintStream messageLog) {
		// Affects only providers created after this call, because the log is passed to each
		// provider's transport when that provider is built.
		this.messageLog = messageLog;
	}

	//////////////////////////////////////////////
	// AssertionProviderFactory implementation
	//////////////////////////////////////////////


	public AssertionProvider newAssertionProvider() throws Exception {
		// All four factory methods return a new SOAPAssertionProvider, which implements every one
		// of the provider interfaces.
		return newProvider();
	}

	public AttributeStatementProvider newAttributeStatementProvider() throws Exception {
		return newProvider();
	}

	public AuthNStatementProvider newAuthNStatementProvider() throws Exception {
		return newProvider();
	}

	public AuthZDecisionStatementProvider newAuthZDecisionStatementProvider() throws Exception {
		return newProvider();
	}

	private SOAPAssertionProvider newProvider() throws Exception {
		// Reads the inherited security fields at call time, so changes made to them affect only
		// providers created afterwards.
		return new SOAPAssertionProvider(serviceURL, signingKey, verifyingKey, trustVerifier, defaultAuthenticity,
				isTopSignatureVerified, schemaValidation, messageLog);
	}

}
