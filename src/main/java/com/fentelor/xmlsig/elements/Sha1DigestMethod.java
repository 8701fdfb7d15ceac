/*
 * Computes SHA-1 digests for signature references and passes the xmldsig sha1 algorithm URI to the
 * DigestMethod base.
 */
package com.fentelor.xmlsig.elements;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The SHA-1 DigestMethod of XML signatures.
 */
public class Sha1DigestMethod extends DigestMethod {
    public static String algorithmUri = "http://www.w3.org/2000/09/xmldsig#sha1";

    public Sha1DigestMethod() {
        super(algorithmUri);
    }

    public byte[] digest(byte[] data) {
        try {
            // Every Java platform must supply SHA-1, so the checked exception is rethrown
            // unchecked and not declared.
            return MessageDigest.getInstance("SHA-1").digest(data);
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public String toString() {
        return "[Sha1DigestMethod]";
    }
}
