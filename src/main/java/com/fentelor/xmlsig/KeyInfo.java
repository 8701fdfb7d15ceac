/*
 * Plain holder of the key information of a signature or encryption: key name, public key,
 * certificate chain, issuer/serial and subject name. elements.KeyInfo converts it to and from XML;
 * verifyTrust hands the strongest credential held to a TrustVerifier.
 */
package com.fentelor.xmlsig;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

import org.xmltrustcenter.verifier.TrustVerificationException;
import org.xmltrustcenter.verifier.TrustVerifier;

public class KeyInfo
{
	private String keyName;
	private PublicKey keyValue;
	private X509Certificate[] certificateChain;
	private String issuerName;
	private String serialNumber;
	private String subjectName;

	public KeyInfo()
	{
	}

	public String getKeyName()
	{
		return keyName;
	}

	public void setKeyName(String keyName)
	{
		this.keyName = keyName;
	}

	public PublicKey getKeyValue()
	{
		return keyValue;
	}

	public void setKeyValue(PublicKey keyValue)
	{
		this.keyValue = keyValue;
	}

	public X509Certificate[] getCertificateChain()
	{
		return certificateChain;
	}

	public void setCertificateChain(X509Certificate[] chain)
	{
		this.certificateChain = chain;
	}

	/** A chain of one certificate. */
	public void setCertificate(X509Certificate cert)
	{
		this.certificateChain = new X509Certificate[] {cert};
	}

	public String getIssuerName()
	{
		return issuerName;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setIssuerSerial(String issuerName, String serialNumber)
	{
		this.issuerName = issuerName;
		this.serialNumber = serialNumber;
	}

	public String getSubjectName()
	{
		return subjectName;
	}

	public void setSubjectName(String subjectName)
	{
		this.subjectName = subjectName;
	}

	/**
	 * Asks the verifier to trust the certificate chain if there is one, else the key with its
	 * name, else the key alone, else the absence of any credential.
	 */
	public void verifyTrust(TrustVerifier verifier) throws TrustVerificationException
	{
		if(certificateChain != null)
			verifier.verifyTrust(certificateChain);
		else if(keyValue != null && keyName != null)
			verifier.verifyTrust(keyValue, keyName);
		else if(keyValue != null)
			verifier.verifyTrust(keyValue);
		else
			verifier.verifyTrust();
	}
}
