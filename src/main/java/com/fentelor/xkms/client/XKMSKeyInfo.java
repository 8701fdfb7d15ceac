package com.fentelor.xkms.client;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

/**
 * The key information an XKMS response returns.
 */
public interface XKMSKeyInfo {

    public String getKeyName();

    public PublicKey getPublicKey();

    public X509Certificate getCert();

    public X509Certificate[] getChain();
}
