/*
 * SigningKey for HMAC-SHA1 with a shared secret. It is not a PrivateKey, so Signer takes it as a
 * SigningKey.
 */
package com.fentelor.xmlsig;

import com.fentelor.digsig.ops.XHMAC_SHA1;

public class HMACKey implements SigningKey
{
	private byte[] key;

	public HMACKey(byte[] key)
	{
		this.key = key;
	}

	public byte[] signData(byte[] sbuf)
	{
		return new XHMAC_SHA1().getMac(sbuf, key);
	}

	public String getAlgorithmUri()
	{
		return XHMAC_SHA1.NAMESPACE_URI;
	}
}
