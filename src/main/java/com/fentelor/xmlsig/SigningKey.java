/*
 * Abstracts a key that signs canonical SignedInfo bytes and names its signature algorithm by URI
 * for the SignedInfo.
 */
package com.fentelor.xmlsig;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

/**
 * Represents the signing key during a signature generation.
 *
 */
public interface SigningKey
{
	public byte[] signData(byte[] sbuf)
		throws
		SignatureException,
		InvalidKeyException,
		NoSuchAlgorithmException;

	public String getAlgorithmUri();
}
