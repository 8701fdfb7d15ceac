package com.fentelor.xmlsig;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;

/**
 * This factory creates VerifyingKeys that can be used to verify
 * xmlsigs.
 */

public class VerifyingKeyFactory {
      private VerifyingKeyFactory() {
        // block default constructor to make this a pure static factory
    }

    /** create a verifying key (i.e., one that can verify signatures
     * @param keyInfo a KeyInfo structure containing certs or keys.
     * The factory will extract the leaf cert.
     * @return the verifying key or null if can't be created
     */

    public static VerifyingKey makeVerifyingKey(KeyInfo keyInfo)
	throws GeneralSecurityException {
	X509Certificate[] certs = keyInfo.getCertificateChain();
	if (certs != null) {
	    return makeVerifyingKey(certs);
	}
	PublicKey key = keyInfo.getKeyValue();
	if (key != null) {
	    return makeVerifyingKey(key);
	}
	return null;
    }

    /** create a verifying key (i.e., one that can verify signatures
     * @param key the key containing the RSA/DSA public values
     * @return the verifying key or null if can't be created
     */

    public static VerifyingKey makeVerifyingKey(Key key)
	throws GeneralSecurityException {
	if (key instanceof RSAPublicKey) {
	    return new RSAVerifyingKey((PublicKey)key);
	} else if (key instanceof DSAPublicKey) {
	    return new DSAVerifyingKey((PublicKey)key);
	} else {
	    return null;
	}
    }

    /** create a verifying key (i.e., one that can verify signatures
     * @param certs an array of certs; uses certs[0]
     * @return the verifying key or null if can't be created
     */

    public static VerifyingKey makeVerifyingKey(X509Certificate[] certs)
	throws GeneralSecurityException {
	PublicKey key = certs[0].getPublicKey();
	if (key instanceof RSAPublicKey) {
	    return new RSAVerifyingKey(certs);
	} else if (key instanceof DSAPublicKey) {
	    return new DSAVerifyingKey(certs);
	} else {
	    return null;
	}
    }
}
