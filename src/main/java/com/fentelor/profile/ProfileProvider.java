/*
 * Message provider for profile requests. It checks a transport before use and supplies the trust
 * verifier for signer certificates. It also gives the XPath locations of the request and response
 * signatures and the schema documents for validation. A default instance is created lazily and
 * picked up by each new ProfileRequest. Two system properties change behavior:
 * secureTransportRequired allows transports that are not private, and skipTrustCheck replaces
 * certificate checking with a verifier that accepts everything.
 */
package com.fentelor.profile;

import com.fentelor.messaging.InsecureTransportException;
import com.fentelor.messaging.MessageProvider;
import com.fentelor.messaging.XmlMessageException;
import com.fentelor.messaging.XmlRequest;
import com.fentelor.messaging.XmlTransport;
import com.fentelor.messaging.XmlTransportSecurity;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.xmlsig.util.XMLSigSchema;
import com.fentelor.xpath.XPath;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import org.w3c.dom.Document;
import org.xmltrustcenter.verifier.AllPermissiveTrustVerifier;
import org.xmltrustcenter.verifier.TrustVerifier;
import org.xmltrustcenter.verifier.X509TrustVerifier;

public class ProfileProvider extends MessageProvider {

	private static final String[] SCHEMA_FILES = { "pems_2002_03.xsd", "s2ml-2000-10.xsd" };
	
	/**
	 * Cached statically after the first complete load and shared by every instance.
	 */
	private static Document[] schemaDocuments;
	
	private static MessageProvider defaultProvider;
	
	private static boolean secureTransportRequired = true;
	static {
		try {
			// Only the exact string "true" keeps the requirement on; an absent property defaults
			// to "true", while "TRUE" or "yes" turns it off.
			secureTransportRequired = "true".equals(System.getProperty("com.fentelor.profile.secureTransportRequired", "true"));
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Each instance loads its keystore when it is constructed, which is why the constructor
	 * declares the IO and keystore exceptions.
	 */
	private TrustVerifier verifier = getDefaultProfileTrustVerifier();
	
	public static MessageProvider getDefaultProvider() 
		throws IOException, KeyStoreException, GeneralSecurityException {
		// Created on first use; passing null to setDefaultProvider makes the next call build a
		// fresh ProfileProvider.
		if (defaultProvider == null) {
			defaultProvider = new ProfileProvider();
		}
		return defaultProvider;
	}
	
	public static void setDefaultProvider(MessageProvider provider) {
		defaultProvider = provider;
	}
	
	public ProfileProvider() throws IOException, KeyStoreException, GeneralSecurityException { 
	}
	
	public void checkTransport(XmlTransport transport, XmlRequest request)
		throws XmlMessageException, InsecureTransportException
	{
		XmlTransportSecurity sec = null;
		try {
			// A failed cast is turned into IllegalArgumentException, so callers see a clear
			// message about the transport type instead of a ClassCastException.
			sec = (XmlTransportSecurity)transport;			
		} catch (ClassCastException ex) {
			throw new IllegalArgumentException("transport class must implement XmlTransportSecurity");
		}
		// A signing private key is required whether or not private transport is enforced.
		if (sec.getSigningPrivateKey() == null) {
			throw new NullPointerException("transport class does not contain a signing private key");
		}
		// Private transport is enforced only while the system property left
		// secureTransportRequired true.
		if (secureTransportRequired && !sec.isTransportPrivate()) {
			throw new InsecureTransportException();
		}
	}

    public TrustVerifier getDefaultTrustVerifier() {
    	return this.verifier;
    }

	public XPath getRequestSignatureLocation(Document request) {
		return ROOT_ELEMENT_XPATH;
	}
	
	public XPath getResponseSignatureLocation(Document response) {
		return LAST_CHILD_XPATH;
	}
	
	public Document[] getSchemaDocuments() throws XmlMessageException {
		if (schemaDocuments != null) {
			return schemaDocuments;
		}
		// The array holds one more slot than SCHEMA_FILES: the two bundled schemas plus the XML
		// signature schema in the last position.
		Document[] documents = new Document[SCHEMA_FILES.length+1];
		try {
			for (int i = 0; i < SCHEMA_FILES.length; i++) {
				// Names are resolved relative to this class's package on the classpath.
				InputStream is = ProfileProvider.class.getResourceAsStream(SCHEMA_FILES[i]);
				InputStreamReader reader = new InputStreamReader(is);
				documents[i] = ResourceFactory.getXMLResource().parseXML(reader);
				reader.close();
			}
			documents[SCHEMA_FILES.length] = XMLSigSchema.getSchemaDocument();
			// The cache is set only after all three documents load, so an IOException leaves it
			// null and the next call tries again.
			schemaDocuments = documents;
		} catch (IOException ex) {
			throw new XmlMessageException("Error loading schema documents", ex);
		}
		return schemaDocuments;
	}
	
	private static TrustVerifier getDefaultProfileTrustVerifier() throws IOException, KeyStoreException, GeneralSecurityException {
		// Boolean.getBoolean is true only when the property equals "true", ignoring case.
		if (Boolean.getBoolean("com.fentelor.profile.skipTrustCheck")) {
			System.err.println("**************** WARNING ******************");
			System.err.println("EMS message signer trust checking disabled!");
			System.err.println("**************** WARNING ******************");
			return new AllPermissiveTrustVerifier();
		}
		Class cl = ProfileProvider.class;
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		// The pilot trust store is used when present; the prod store is tried only if pilot is
		// missing.
		InputStream is = cl.getResourceAsStream("trustpoints.pilot");
		if (is == null) {
			is = cl.getResourceAsStream("trustpoints.prod");
		}
		if (is == null) {
			throw new IOException("Resource not found: com/fentelor/profile/trustpoints.prod");
		}
		try {
			ks.load(is, null);
		} finally {
			// The stream is closed even when keystore loading throws.
			is.close();
		}
		return new X509TrustVerifier(ks);		
	}

	
}
