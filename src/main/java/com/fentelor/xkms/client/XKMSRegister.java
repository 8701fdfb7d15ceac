package com.fentelor.xkms.client;

import com.fentelor.messaging.InsecureTransportException;
import com.fentelor.messaging.XmlMessageException;
import com.fentelor.messaging.XmlResponse;
import com.fentelor.messaging.XmlTransport;

import java.io.IOException;

import org.w3c.dom.Document;

/**
 * Register request.
 */
public final class XKMSRegister
    extends XKMSCommon {

    // constructor using the key data and the authentication info.
    public XKMSRegister(XKMSKeyData kdata, XKMSAuthInfo auth) throws
        XKMSIllegalArgumentException, XKMSException {
        super(REGISTER,
              kdata,
              auth,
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
     * Creates a Register response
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
     * Sends a Register request using the transport specified and returns
     * a Register response
     *
     * @param transport XmlTransport
     * @return XKMSRegisterResponse
     * @throws InsecureTransportException when the transport is shared or
     *                                    non secure
     * @throws IOException                when errors in network communication
     * @throws XKMSException              for all other errors
     * @throws XmlMessageException        for all non XKMS exceptions
     */
    public XKMSRegisterResponse sendRequest(XmlTransport transport) throws IOException,
        InsecureTransportException, XmlMessageException {
        return (XKMSRegisterResponse)transport.sendRequest(this);
    }

}
