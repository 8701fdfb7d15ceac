/*
 * Holds a request and its response Document and returns them unchanged; getStatus reports true
 * unless a subclass overrides it.
 */
package com.fentelor.messaging;

import org.w3c.dom.Document;

/**
 * Base class implemented most of the XmlResponse.
 */
public abstract class AbstractResponse implements XmlResponse
{

    private XmlRequest request;
    private Document    responseDoc;

    protected AbstractResponse( XmlRequest request, Document responseDoc )
    {
        this.request = request;
        this.responseDoc = responseDoc;
    }

    public boolean getStatus()
    {
        // Fixed value; only an override can report failure.
        return true;
    }

    public Document getXML()
    {
        return this.responseDoc;
    }

    public XmlRequest getRequest()
    {
        return this.request;
    }

}
