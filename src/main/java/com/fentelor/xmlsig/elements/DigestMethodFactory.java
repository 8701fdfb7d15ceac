/*
 * Maps a DigestMethod Algorithm URI to a new instance; only Sha1DigestMethod's URI is recognised,
 * and any other URI throws UnsupportedOperationException.
 */
package com.fentelor.xmlsig.elements;

public class DigestMethodFactory {
    public static DigestMethod createDigestMethod(String algorithmUri) {
        if (algorithmUri.equals(Sha1DigestMethod.algorithmUri)) {
            return new Sha1DigestMethod();
        }
        else {
            throw new UnsupportedOperationException(algorithmUri + " not has no associated digest method");
        }
    }
}
