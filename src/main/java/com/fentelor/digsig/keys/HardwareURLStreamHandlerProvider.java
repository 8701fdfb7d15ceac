package com.fentelor.digsig.keys;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;

/**
 * Lets <code>hardware://host:port/box=key</code> URLs be made, which name a key
 * held in a remote signing box (see {@link SigningClient}).  The JDK finds this
 * class through META-INF/services; such URLs are never opened.
 */
public class HardwareURLStreamHandlerProvider extends URLStreamHandlerProvider
{
	public URLStreamHandler createURLStreamHandler(String protocol)
	{
		if (!"hardware".equals(protocol))
			return null;
		return new URLStreamHandler() {
			protected URLConnection openConnection(URL u) throws IOException
			{
				throw new IOException("Use SigningClient for "+u);
			}
		};
	}
}
