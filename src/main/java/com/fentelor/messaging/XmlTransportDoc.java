package com.fentelor.messaging;

import java.io.IOException;
import java.io.PrintStream;

/**
 * A transport for debugging: prints the request document and sends nothing.
 * Its responses are <code>null</code>.
 */
public class XmlTransportDoc implements XmlTransport {

    private PrintStream out;

    public XmlTransportDoc( PrintStream out ) {
        this.out = out;
    }

    public XmlResponse sendRequest( XmlRequest request )
        throws InsecureTransportException, IOException, XmlMessageException {
        AbstractTransport.xmlres.publish(request.getXML(), out);
        out.println();
        return null;
    }

    public XmlResponse send( XmlRequest request )
        throws InsecureTransportException, IOException, Exception {
        return sendRequest(request);
    }
}
