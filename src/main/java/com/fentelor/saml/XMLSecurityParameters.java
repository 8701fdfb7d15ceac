/*
 * The security settings shared by the XML factories: the keys that sign what a generator writes,
 * the trust verifier and flags applied to what it parses, and the Authenticity given to objects
 * it creates. Factories read these protected fields each time they create a generator or
 * provider, so a change made through a setter affects only what is created afterwards.
 */
package com.fentelor.saml;

import com.fentelor.saml.assertions.Authenticity;
import com.fentelor.xmlsig.SigningKey;
import com.fentelor.xmlsig.VerifyingKey;

import org.xmltrustcenter.verifier.TrustVerifier;

public abstract class XMLSecurityParameters {

	/**
	 * Signs the assertions, requests and responses written; null writes them unsigned.
	 */
	protected SigningKey signingKey;
	/**
	 * Written into the KeyInfo of each signature, may be null.
	 */
	protected VerifyingKey verifyingKey;
	/**
	 * Checks the signer of what is parsed; null checks only the signature value.
	 */
	protected TrustVerifier trustVerifier;
	protected Authenticity defaultAuthenticity;
	/**
	 * Whether the Signature directly under the parsed root element is verified.
	 */
	protected boolean isTopSignatureVerified = true;
	/**
	 * Whether parsed XML is validated against the SAML schemas.
	 */
	protected boolean schemaValidation;

	public SigningKey getSigningKey() {
		return signingKey;
	}

	public void setSigningKey(SigningKey signingKey) {
		this.signingKey = signingKey;
	}

	public VerifyingKey getVerifyingKey() {
		return verifyingKey;
	}

	public void setVerifyingKey(VerifyingKey verifyingKey) {
		this.verifyingKey = verifyingKey;
	}

	public void setTrustVerifier(TrustVerifier trustVerifier) {
		this.trustVerifier = trustVerifier;
	}

	public void setDefaultAuthenticity(Authenticity defaultAuthenticity) {
		this.defaultAuthenticity = defaultAuthenticity;
	}

	public void setTopSignatureVerified(boolean isTopSignatureVerified) {
		this.isTopSignatureVerified = isTopSignatureVerified;
	}

	public void setSchemaValidation(boolean schemaValidation) {
		this.schemaValidation = schemaValidation;
	}
}
