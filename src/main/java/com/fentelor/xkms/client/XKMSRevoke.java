package com.fentelor.xkms.client;

import com.fentelor.messaging.InsecureTransportException;
import com.fentelor.messaging.XmlMessageException;
import com.fentelor.messaging.XmlResponse;
import com.fentelor.messaging.XmlTransport;

import java.io.IOException;
import java.security.KeyPair;
import java.security.PublicKey;

import org.w3c.dom.Document;

/**
 * Revoke request.
 */
public final class XKMSRevoke
    extends XKMSCommon {

    // constructor using a keyname and passphrase.
    public XKMSRevoke(String keyname, String passphrase) throws
        XKMSIllegalArgumentException, XKMSException {
        super(1,
              new XKMSKeyData(new XKMSKeyName(keyname)),
              new XKMSAuthInfo(passphrase),
              null,
              false);
    }

    // constructor using a public key and passphrase.
    public XKMSRevoke(PublicKey pubKey, String passphrase) throws
        XKMSIllegalArgumentException, XKMSException {
        super(1,
              new XKMSKeyData(pubKey),
              new XKMSAuthInfo(passphrase),
              null,
              false);
    }

    // constructor using a key pair, a key name and the passphrase.
    public XKMSRevoke(KeyPair keyPair, String alias, String passphrase) throws
        XKMSIllegalArgumentException, XKMSException {
        super(1,
              new XKMSKeyData(keyPair, new XKMSKeyName(alias)),
              new XKMSAuthInfo(passphrase),
              null,
              false);
    }

    /**
     * Generates a DOM for the request
     *
     * @return Document
     */
    public Document getXML() {
        return request;
    }

    /**
     * Creates a Revoke response
     *
     * @param response Document
     * @return XmlResponse
     * @throws XKMSMalformedResponseException when bad response received
     * @throws XKMSIllegalArgumentException   when bad argument is present
     * @throws XKMSServiceFailureException    when response is unsuccessful
     * @throws XKMSSignatureVerificationException when signature verification of request fails
     * @throws XKMSException  for any other errors
     */
    public XmlResponse makeResponse(Document response) throws
        XKMSMalformedResponseException, XKMSIllegalArgumentException,
        XKMSServiceFailureException, XKMSSignatureVerificationException, XKMSException {
        return parseResults(this, response);
    }

    /**
     * Sends a Revoke request using the transport specified and returns
     * a Revoke response
     *
     * @param transport XmlTransport
     * @return XKMSRevokeResponse
     * @throws InsecureTransportException when the transport is shared or
     *                                    non secure
     * @throws IOException                when errors in network communication
     * @throws XKMSException              for all other errors
     */
    public XKMSRevokeResponse send(XmlTransport transport) throws IOException,
        XKMSMalformedResponseException, XKMSIllegalArgumentException,
        XKMSServiceFailureException, XKMSSignatureVerificationException, InsecureTransportException, XKMSException, Exception {
        return (XKMSRevokeResponse)transport.sendRequest(this);
    }

    /**
     * Sends a Revoke request using the transport specified and returns
     * a revoke response
     *
     * @param transport XmlTransport
     * @return XmlResponse
     * @throws InsecureTransportException when the transport is shared or
     *                                    non secure
     * @throws IOException                when errors in network communication
     * @throws XKMSException              for all other errors
     * @throws XmlMessageException        for all non XKMS exceptions
     */
    public XKMSRevokeResponse sendRequest(XmlTransport transport) throws IOException,
        XKMSMalformedResponseException, XKMSIllegalArgumentException,
        XKMSServiceFailureException, XKMSSignatureVerificationException, InsecureTransportException, XKMSException, XmlMessageException {
        return (XKMSRevokeResponse)transport.sendRequest(this);
    }

}
