package com.fentelor.xmlsig;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import org.w3c.dom.Element;

/**
 * Interface for verifying XML signatures.
 */
public interface VerifyingKey {
    /**
     * Retrieve the URI specifying the signature algorithm associated with this verifying key.
     *
     * It should return the URI used in XML signatures to identify this type of signature algorithm.
     *
     * @return a URI indicating the signature algorithm
     */
    public String getAlgorithmUri();

    /**
     * Read any information from the KeyInfo element that is needed for verifying the signature.  The object implementing
     * this interface should store any information necessary to verify the signature.  For example, it might store a
     * X509 certificate.
     *
     * @param element the KeyInfo element (DOM) containing any information needed to verify the signature
     */
    public void readKeyInfo (Element element);

    /**
     * Write out any information needed to verify the signature.
     *
     * @param element the KeyInfo element (DOM) where information will be written
     */
    public void writeKeyInfo (Element element);

    /**
     * Verify the signature.
     *
     * @param canon   the canonicalized SignedInfo element (the data to verify)
     * @param sigData the signature over SignedInfo
     *
     * @return true if the signature is valid, false if not
     */
    public boolean verifySignature(byte [] canon, byte [] sigData)
	throws SignatureException, InvalidKeyException, NoSuchAlgorithmException;

}
