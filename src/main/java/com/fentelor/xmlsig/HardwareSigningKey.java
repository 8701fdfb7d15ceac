/*
 * SigningKey for a HardwarePrivateKey: the SHA-1 digest is sent to the signing box, which returns
 * the RSA signature (through digsig XHWKeyValue and SigningClient).
 */
package com.fentelor.xmlsig;

import com.fentelor.digsig.keys.XHWKeyValue;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

public class HardwareSigningKey implements SigningKey
{
	private HardwarePrivateKey key;

	public HardwareSigningKey(PrivateKey key)
	{
		this.key = (HardwarePrivateKey)key;
	}

	public byte[] signData(byte[] sbuf)
		throws
		SignatureException,
		InvalidKeyException,
		NoSuchAlgorithmException
	{
		try
		{
			return new XHWKeyValue(key.getURL()).signData(sbuf);
		}
		catch(InvalidKeySpecException e)
		{
			throw new InvalidKeyException(e.toString());
		}
	}

	public String getAlgorithmUri()
	{
		return new XHWKeyValue(key.getURL()).getSignatureMethodURI();
	}
}
