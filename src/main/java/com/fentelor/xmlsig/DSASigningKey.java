/*
 * SigningKey for DSA-SHA1 signatures with a DSA private key, as the raw r||s that XML
 * signatures hold (P1363 format).
 */
package com.fentelor.xmlsig;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.DSAPrivateKey;

public class DSASigningKey implements SigningKey
{
	private PrivateKey privateKey;

	public DSASigningKey(PrivateKey key) throws InvalidKeyException
	{
		if(!(key instanceof DSAPrivateKey))
			throw new InvalidKeyException("not a DSA private key");
		privateKey = key;
	}

	public byte[] signData(byte[] sbuf)
		throws
		SignatureException,
		InvalidKeyException,
		NoSuchAlgorithmException
	{
		Signature sig = Signature.getInstance("SHA1withDSAinP1363Format");
		sig.initSign(privateKey);
		sig.update(sbuf);
		return sig.sign();
	}

	public String getAlgorithmUri()
	{
		return "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
	}
}
