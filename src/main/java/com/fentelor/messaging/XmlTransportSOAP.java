package com.fentelor.messaging;

import java.io.PrintStream;
import java.net.URL;

import org.w3c.dom.Document;

/**
 * Sends the request document in the Body of a SOAP 1.1 envelope and returns
 * the payload of the response Body. A Fault in the response Body does not
 * throw: it is returned as the payload and kept for {@link #getSOAPResponseFault}.
 */
public class XmlTransportSOAP extends AbstractTransport {

    private SOAPFault fault;

    public XmlTransportSOAP( URL url ) {
        super(url);
    }

    public XmlTransportSOAP( URL url, PrintStream log ) {
        super(url);
        setLogOutput(log);
    }

    /**
     * Returns the Fault of the last response, or <code>null</code> if it had none.
     */
    public SOAPFault getSOAPResponseFault() {
        return fault;
    }

    protected void clearContext() {
        super.clearContext();
        fault = null;
    }

    protected Document addRequestEnvelope( Document request ) {
        return SOAPMessage.wrap(request);
    }

    protected Document removeResponseEnvelope( Document response ) {
        fault = SOAPMessage.getFault(response);
        return SOAPMessage.unwrap(response);
    }
}
