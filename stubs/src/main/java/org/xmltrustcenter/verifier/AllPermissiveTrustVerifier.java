/*
 * Stand-in for the outside trust verifier that trusts everything (org.xmltrustcenter.verifier),
 * which is not available. Written from its callers: the skipTrustCheck settings of profile and
 * saml, and the default verifier of messaging's MessageProvider.
 */
package org.xmltrustcenter.verifier;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

public class AllPermissiveTrustVerifier implements TrustVerifier
{
	public void verifyTrust()
	{
	}

	public void verifyTrust(PublicKey key)
	{
	}

	public void verifyTrust(PublicKey key, String keyName)
	{
	}

	public void verifyTrust(X509Certificate[] chain)
	{
	}
}
