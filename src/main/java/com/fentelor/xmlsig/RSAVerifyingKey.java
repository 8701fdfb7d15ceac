/*
 * VerifyingKey for RSA-SHA1 signatures: an RSA public key, optionally with the certificate chain
 * it came from, which writeKeyInfo then puts in KeyInfo instead of the bare key.
 */
package com.fentelor.xmlsig;

import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.xmlsig.elements.KeyValue;
import com.fentelor.xmlsig.elements.X509Data;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import org.w3c.dom.Element;

public class RSAVerifyingKey implements VerifyingKey
{
	private PublicKey publicKey;
	/**
	 * Null unless the certificate-array constructor was used; when set, writeKeyInfo writes the
	 * chain as X509Data instead of the bare key as KeyValue.
	 */
	private X509Certificate[] chain;

	public RSAVerifyingKey(PublicKey key) throws InvalidKeyException
	{
		if(!(key instanceof RSAPublicKey))
			throw new InvalidKeyException("not an RSA public key");
		publicKey = key;
	}

	/**
	 * The key comes from certs[0], so the signer's certificate must come first; an empty array
	 * throws ArrayIndexOutOfBoundsException before the RSA check runs.
	 */
	public RSAVerifyingKey(X509Certificate[] certs) throws InvalidKeyException
	{
		this(certs[0].getPublicKey());
		// The chain is stored only after this(...) accepts the first certificate's key, so a
		// non-RSA certificate never leaves a chain behind.
		chain = certs;
	}

	public PublicKey getPublicKey()
	{
		return publicKey;
	}

	public String getAlgorithmUri()
	{
		return "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
	}

	/** The key is already known. */
	public void readKeyInfo(Element element)
	{
	}

	public void writeKeyInfo(Element element)
	{
		if(chain != null)
			new X509Data(chain).toXml(new DOMWriteCursor(element));
		else
			new KeyValue(publicKey).toXml(new DOMWriteCursor(element));
	}

	/**
	 * Uses the same SHA1withRSA algorithm as RSASigningKey: canon is the signed bytes and sigData
	 * the raw signature. The result is false for a signature that does not match, while badly
	 * encoded signature bytes may throw SignatureException instead.
	 */
	public boolean verifySignature(byte[] canon, byte[] sigData)
		throws SignatureException, InvalidKeyException, NoSuchAlgorithmException
	{
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initVerify(publicKey);
		sig.update(canon);
		return sig.verify(sigData);
	}
}
