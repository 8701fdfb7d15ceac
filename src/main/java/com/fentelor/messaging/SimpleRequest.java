package com.fentelor.messaging;

import org.w3c.dom.Document;

/**
 * A request made of a given document; its response is the reply document as is.
 */
public class SimpleRequest extends AbstractRequest {

    private Document doc;

    public SimpleRequest( Document doc ) {
        this.doc = doc;
    }

    public Document getXML() {
        return doc;
    }

    public XmlResponse makeResponse( Document response ) {
        return new AbstractResponse( this, response ) { };
    }
}
