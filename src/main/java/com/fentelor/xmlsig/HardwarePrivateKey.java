/*
 * A private key that stays inside a network signing box, named by its hardware:// URL. It has no
 * encoding; HardwareSigningKey has the box sign with it.
 */
package com.fentelor.xmlsig;

import java.net.URL;
import java.security.PrivateKey;

public class HardwarePrivateKey implements PrivateKey
{
	private URL url;

	public HardwarePrivateKey(URL url)
	{
		this.url = url;
	}

	public URL getURL()
	{
		return url;
	}

	public String getAlgorithm()
	{
		return "RSA";
	}

	/** The key never leaves the box, so it has no format or encoding. */
	public String getFormat()
	{
		return null;
	}

	public byte[] getEncoded()
	{
		return null;
	}
}
