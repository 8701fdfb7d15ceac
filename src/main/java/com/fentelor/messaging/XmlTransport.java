package com.fentelor.messaging;

import java.io.IOException;

/**
 * Sends an {@link XmlRequest} to a service and returns its response.
 */
public interface XmlTransport {

    XmlResponse sendRequest( XmlRequest request )
        throws InsecureTransportException, IOException, XmlMessageException;

    XmlResponse send( XmlRequest request )
        throws InsecureTransportException, IOException, Exception;
}
