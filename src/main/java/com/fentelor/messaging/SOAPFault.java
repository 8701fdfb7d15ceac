package com.fentelor.messaging;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A SOAP 1.1 Fault received in the Body of a response.
 */
public class SOAPFault {

    private String faultCode;
    private String faultString;

    /**
     * Reads the faultcode and faultstring children of a <code>Fault</code> element.
     */
    public SOAPFault( Element fault ) {
        for (Node n = fault.getFirstChild(); n != null; n = n.getNextSibling()) {
            if ("faultcode".equals(n.getLocalName()))
                faultCode = n.getTextContent().trim();
            else if ("faultstring".equals(n.getLocalName()))
                faultString = n.getTextContent().trim();
        }
    }

    public String toString() {
        return faultCode + ": " + faultString;
    }
}
