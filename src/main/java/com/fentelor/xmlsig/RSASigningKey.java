/*
 * SigningKey for RSA-SHA1 signatures with an RSA private key.
 */
package com.fentelor.xmlsig;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;

/**
 * Creates RSA-SHA1 signatures over byte arrays; the key is checked to be an RSA private key once,
 * when the object is built.
 */
public class RSASigningKey implements SigningKey
{
	private PrivateKey privateKey;

	public RSASigningKey(PrivateKey key) throws InvalidKeyException
	{
		if(!(key instanceof RSAPrivateKey))
			throw new InvalidKeyException("not an RSA private key");
		privateKey = key;
	}

	public byte[] signData(byte[] sbuf)
		throws
		SignatureException,
		InvalidKeyException,
		NoSuchAlgorithmException
	{
		// A new Signature object on each call keeps no state between calls; the JCA name
		// SHA1withRSA matches the rsa-sha1 URI that getAlgorithmUri reports.
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initSign(privateKey);
		sig.update(sbuf);
		return sig.sign();
	}

	public String getAlgorithmUri()
	{
		return "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
	}
}
