package com.fentelor.messaging;

import org.w3c.dom.Document;

/**
 * The response to an {@link XmlRequest}.
 */
public interface XmlResponse {

    Document getXML();
}
