package com.fentelor.messaging;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * The security settings of a transport that a provider may check.
 */
public interface XmlTransportSecurity {

    PrivateKey getSigningPrivateKey();

    X509Certificate getSigningCertificate();

    boolean isTransportPrivate();
}
