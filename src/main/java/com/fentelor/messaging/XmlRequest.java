package com.fentelor.messaging;

import org.w3c.dom.Document;

/**
 * A request that an {@link XmlTransport} can send: its XML form, the
 * provider that rules the exchange, and the building of its response.
 */
public interface XmlRequest {

    Document getXML() throws XmlMessageException;

    XmlResponse makeResponse( Document response ) throws XmlMessageException;

    MessageProvider getProvider();
}
