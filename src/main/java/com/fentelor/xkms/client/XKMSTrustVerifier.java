/*
 * Checks trust in keys and certificates by sending an XKMS Validate request over one fixed
 * transport and accepting only a reply whose assertion status is exactly "Valid". Each public
 * check builds its request, runs it through the shared validate helper, and wraps any other
 * failure in TrustVerificationException so callers see a single exception type.
 */
package com.fentelor.xkms.client;

import com.fentelor.messaging.InsecureTransportException;
import com.fentelor.messaging.XmlMessageException;
import com.fentelor.messaging.XmlTransport;

import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.xmltrustcenter.verifier.TrustVerificationException;
import org.xmltrustcenter.verifier.TrustVerifier;

/**
 * TrustVerifier backed by XKMS validate requests.
 */
public class XKMSTrustVerifier
    implements TrustVerifier {

    /**
     * Items asked back in every Validate reply; the returned key value is what the key-name check
     * compares against.
     */
    private static String[] RESPONSES = {
        "KeyName",
        "KeyValue",
        "Status"
    };
    private XmlTransport transport;

    public XKMSTrustVerifier(XmlTransport transport) {
        this.transport = transport;
    }

    /**
     * Not supported
     */
    public void verifyTrust() throws TrustVerificationException {
        throw new TrustVerificationException();
    }

    public void verifyTrust(PublicKey key) throws TrustVerificationException {
        try {
            XKMSValidate req = new XKMSValidate(key, RESPONSES);
            validate(req);
        } catch (TrustVerificationException e) {
            throw e;
        } catch (Exception e) {
            throw new TrustVerificationException(e);
        }
    }

    public void verifyTrust(PublicKey key, String keyName) throws TrustVerificationException {
        try {
            XKMSValidate req = new XKMSValidate(keyName, RESPONSES);
            XKMSValidateResponse result = validate(req);

            // Compares encoded bytes; if the reply has no usable key, getPublicKey returns null
            // and the resulting exception is wrapped by the catch below.
            if (!Arrays.equals(key.getEncoded(), result.getPublicKey().getEncoded()))
                throw new TrustVerificationException("key name [" + keyName + "] validates but public key does not match");

        } catch (TrustVerificationException e) {
            throw e;
        } catch (Exception e) {
            throw new TrustVerificationException(e);
        }
    }

    public void verifyTrust(X509Certificate[] chain) throws TrustVerificationException {
        try {
            // Only the first certificate in the chain is sent; an empty array fails with an index
            // exception that the catch below wraps.
            XKMSValidate req = new XKMSValidate(chain[0], RESPONSES);
            validate(req);
        } catch (TrustVerificationException e) {
            throw e;
        } catch (Exception e) {
            throw new TrustVerificationException(e);
        }
    }

    private XKMSValidateResponse validate(XKMSValidate req) throws TrustVerificationException, XmlMessageException, InsecureTransportException, IOException {
        XKMSValidateResponse resp = req.sendRequest(transport);
        String status = resp.getAssertionStatus();
        if (!"Valid".equals(status))
            throw new TrustVerificationException("XKMS status [" + status + ']');
        return resp;
    }
}
