package com.fentelor.xkms.client;

import com.fentelor.digsig.keys.XKeyInfo;
import com.fentelor.messaging.AbstractResponse;
import com.fentelor.messaging.XmlRequest;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import org.w3c.dom.Document;

/**
 * Response to a register request.
 */
public class XKMSRegisterResponse
        extends AbstractResponse
        implements XKMSKeyInfo {

    PrivateKey privKey;
    X509Certificate[] chain;
    XKeyInfo kinfo;

    XKMSRegisterResponse(XmlRequest req, boolean success, Document resultDoc,
                         PrivateKey privateKey, XKeyInfo kinfo) throws
            XKMSMalformedResponseException, XKMSServiceFailureException {

        super(req, resultDoc);
        if (!success) {
            throw new XKMSServiceFailureException(resultDoc);
        }
        this.privKey = privateKey;
        this.kinfo = kinfo;
    }

    /**
     * Returns the KeyName of the registered key in the Document
     *
     * @return String
     */
    public String getKeyName() {
        return kinfo != null ? kinfo.getKeyName() : null;
    }

    /**
     * Returns the Public Key in the certificate
     *
     * @return PublicKey
     */
    public PublicKey getPublicKey() {
        try {
            return kinfo != null && kinfo.getKeyValue() != null ? kinfo.getAsPublicKey() : null;
        } catch (Exception e) {
            throw new IllegalStateException("Key info cannot be converted to a public key", e);
        }
    }

    /**
     * Returns the registered certificate
     *
     * @return X509Certificate
     */
    public X509Certificate getCert() {
        if (chain == null)
            chain = XKMSKeyInfoImpl.getCertChainFromKeyInfo(kinfo);
        return chain.length > 0 ? chain[0] : null;
    }

    /**
     * Returns the certificate chain in the Document
     *
     * @return X509Certificate[]
     */
    public X509Certificate[] getChain() {
        if (chain == null)
            chain = XKMSKeyInfoImpl.getCertChainFromKeyInfo(kinfo);
        return chain;
    }

    /**
     * The private key is not exposed; always returns null
     *
     * @return PrivateKey
     */
    public PrivateKey getPrivateKey() {
        return null;
    }
}
