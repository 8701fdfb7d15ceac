/*
 * Stand-in for the outside trust verifier interface (org.xmltrustcenter.verifier), which is not
 * available. Written from its callers: xmlsig KeyInfo.verifyTrust, messaging and XKMSTrustVerifier.
 * Each method returns normally when the credential is trusted, else throws.
 */
package org.xmltrustcenter.verifier;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

public interface TrustVerifier
{
	/** Called when there is no credential at all. */
	public void verifyTrust() throws TrustVerificationException;

	public void verifyTrust(PublicKey key) throws TrustVerificationException;

	public void verifyTrust(PublicKey key, String keyName) throws TrustVerificationException;

	public void verifyTrust(X509Certificate[] chain) throws TrustVerificationException;
}
