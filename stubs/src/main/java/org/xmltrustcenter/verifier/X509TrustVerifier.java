/*
 * Stand-in for the outside X.509 trust verifier (org.xmltrustcenter.verifier), which is not
 * available. Written from its callers (profile ProfileProvider, saml SOAPAssertionProviderFactory,
 * messaging). The trust points are the certificates of a KeyStore; a chain is trusted when its
 * leaf is one of them or when the JDK's PKIX validation (no revocation check) leads to one;
 * a bare key is trusted when it is the key of one of them.
 */
package org.xmltrustcenter.verifier;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PublicKey;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class X509TrustVerifier implements TrustVerifier
{
	private List trusted = new ArrayList();

	/**
	 * Takes as trust points the certificate entries of <code>ks</code> and the
	 * certificate of each of its key entries.
	 */
	public X509TrustVerifier(KeyStore ks) throws KeyStoreException
	{
		for(Enumeration e = ks.aliases(); e.hasMoreElements(); )
		{
			Certificate c = ks.getCertificate((String)e.nextElement());
			if(c instanceof X509Certificate)
				trusted.add(c);
		}
	}

	public void verifyTrust() throws TrustVerificationException
	{
		throw new TrustVerificationException("no credentials");
	}

	public void verifyTrust(PublicKey key) throws TrustVerificationException
	{
		for(Iterator i = trusted.iterator(); i.hasNext(); )
		{
			X509Certificate c = (X509Certificate)i.next();
			if(Arrays.equals(c.getPublicKey().getEncoded(), key.getEncoded()))
				return;
		}
		throw new TrustVerificationException("public key not trusted");
	}

	public void verifyTrust(PublicKey key, String keyName) throws TrustVerificationException
	{
		verifyTrust(key);
	}

	public void verifyTrust(X509Certificate[] chain) throws TrustVerificationException
	{
		if(chain == null || chain.length == 0)
			throw new TrustVerificationException("no certificates");
		List path = sortLeafFirst(chain);
		// the path ends before the first trust point
		for(int i = 0; i < path.size(); i++)
		{
			if(trusted.contains(path.get(i)))
			{
				path = path.subList(0, i);
				break;
			}
		}
		if(path.isEmpty())
			return;
		if(trusted.isEmpty())
			throw new TrustVerificationException("no trust points");
		try
		{
			Set anchors = new HashSet();
			for(Iterator i = trusted.iterator(); i.hasNext(); )
				anchors.add(new TrustAnchor((X509Certificate)i.next(), null));
			PKIXParameters params = new PKIXParameters(anchors);
			params.setRevocationEnabled(false);
			CertPathValidator.getInstance("PKIX").validate(
				CertificateFactory.getInstance("X.509").generateCertPath(path), params);
		}
		catch(GeneralSecurityException e)
		{
			throw new TrustVerificationException(e);
		}
	}

	/**
	 * Orders the certificates from the leaf (chain[0], the certificate whose key is
	 * used) up its issuers; certificates off that line are left out.
	 */
	private static List sortLeafFirst(X509Certificate[] chain)
	{
		List rest = new ArrayList(Arrays.asList(chain));
		X509Certificate cert = chain[0];
		List sorted = new ArrayList();
		while(cert != null)
		{
			sorted.add(cert);
			rest.remove(cert);
			X509Certificate next = null;
			for(Iterator i = rest.iterator(); next == null && i.hasNext(); )
			{
				X509Certificate c = (X509Certificate)i.next();
				if(c.getSubjectX500Principal().equals(cert.getIssuerX500Principal()))
					next = c;
			}
			cert = next;
		}
		return sorted;
	}
}
