package com.fentelor.saml.assertions;

import java.security.cert.X509Certificate;

/**
 * Information on the Signature element of an assertion, request or response:
 * whether one was found, whether it was verified, and the signer's certificates.
 */
public class Authenticity {
	private boolean signed;
	private boolean verified;
	private X509Certificate[] signerChain;

	public Authenticity(boolean signed, boolean verified, X509Certificate[] signerChain) {
		this.signed = signed;
		this.verified = verified;
		this.signerChain = signerChain;
	}

	public boolean isSigned() {
		return signed;
	}

	public boolean isVerified() {
		return verified;
	}

	/**
	 * @return the certificates found in the signature, may be null
	 */
	public X509Certificate[] getSignerCertificateChain() {
		return signerChain;
	}
}
