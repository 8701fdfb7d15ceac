/*
 * Stand-in for the outside HTTPS adapter of the trust verifier (org.xmltrustcenter.verifier),
 * which is not available. Written from its caller, messaging's AbstractTransport: it makes
 * HTTPS connections authenticate the client with a key and certificate chain, and check the
 * server's chain with a TrustVerifier during the handshake. Plain JSSE.
 */
package org.xmltrustcenter.verifier;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpsTrustAdapter
{
	private SSLSocketFactory socketFactory;

	public HttpsTrustAdapter(final TrustVerifier verifier, PrivateKey key, X509Certificate[] chain)
		throws GeneralSecurityException
	{
		char[] password = "key".toCharArray();
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try
		{
			ks.load(null, null);
		}
		catch(IOException e)
		{
			throw new KeyStoreException(e);
		}
		ks.setKeyEntry("client", key, password, chain);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);

		TrustManager trustManager = new X509TrustManager()
		{
			public void checkClientTrusted(X509Certificate[] certs, String authType)
				throws CertificateException
			{
				throw new CertificateException("client certificates are not checked here");
			}

			public void checkServerTrusted(X509Certificate[] certs, String authType)
				throws CertificateException
			{
				try
				{
					verifier.verifyTrust(certs);
				}
				catch(TrustVerificationException e)
				{
					throw new CertificateException(e.toString(), e);
				}
			}

			public X509Certificate[] getAcceptedIssuers()
			{
				return new X509Certificate[0];
			}
		};

		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), new TrustManager[] { trustManager }, null);
		socketFactory = context.getSocketFactory();
	}

	public void bindToConnection(HttpURLConnection conn) throws GeneralSecurityException
	{
		if(conn instanceof HttpsURLConnection)
			((HttpsURLConnection)conn).setSSLSocketFactory(socketFactory);
	}

	public static void disableHostnameVerification(HttpURLConnection conn)
	{
		if(conn instanceof HttpsURLConnection)
		{
			((HttpsURLConnection)conn).setHostnameVerifier(new HostnameVerifier()
			{
				public boolean verify(String host, SSLSession session)
				{
					return true;
				}
			});
		}
	}

	/**
	 * The server's certificates of an HTTPS connection, or <code>null</code> for another connection.
	 */
	public static X509Certificate[] getServerCertificates(HttpURLConnection conn)
		throws SSLPeerUnverifiedException
	{
		if(!(conn instanceof HttpsURLConnection))
			return null;
		Certificate[] certs = ((HttpsURLConnection)conn).getServerCertificates();
		X509Certificate[] x509 = new X509Certificate[certs.length];
		System.arraycopy(certs, 0, x509, 0, certs.length);
		return x509;
	}
}
