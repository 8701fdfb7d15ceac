/*
 * Static helper that wraps an RSA or DSA private key in the matching SigningKey; the private
 * constructor prevents instances.
 */
package com.fentelor.xmlsig;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;

public class SigningKeyFactory
{
	private SigningKeyFactory()
	{
	}
	
	/**
	 * Generates a SigningKey, based on the type of this key.
	 *
	 * @return the created signing key, or <code>null</code> if
	 * this Java key type is not recognized.
	 */
	public static SigningKey makeSigningKey(Key key) throws GeneralSecurityException
	{
		SigningKey signingKey = null;

		// Any other key type, null included, falls through and returns null instead of throwing,
		// unlike Signer's own conversion.
		if(key instanceof RSAPrivateKey)
			signingKey = new RSASigningKey((PrivateKey)key);

		else if(key instanceof DSAPrivateKey)
			signingKey = new DSASigningKey((PrivateKey)key);

		return(signingKey);
	}
}
