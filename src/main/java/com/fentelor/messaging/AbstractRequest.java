/*
 * Delegates building this request's XML and turning a response Document into an XmlResponse to a
 * MessageProvider, passing this request along; subclasses only need to supply request data.
 */
package com.fentelor.messaging;

import org.w3c.dom.Document;

/**
 * Abstract class providing boilerplate code for an XmlRequest implementation
 *
 */
public abstract class AbstractRequest implements XmlRequest
{

    /**
     * Shared by every instance built with the no-argument constructor, so all of them use one
     * provider object.
     */
    private static MessageProvider defaultProvider = new MessageProvider();
    private MessageProvider provider;

    protected AbstractRequest()
    {
        provider = defaultProvider;
    }

    protected AbstractRequest( MessageProvider provider )
    {
        this.provider = provider;
    }

    public MessageProvider getProvider()
    {
        return provider;
    }

    public void setProvider( MessageProvider provider )
    {
        this.provider = provider;
    }

    /* (non-Javadoc)
     * @see com.fentelor.messaging.XmlRequest#getXML()
     */
    public Document getXML() throws XmlMessageException
    {
        return provider.getXML( this );
    }

    /* (non-Javadoc)
     * @see com.fentelor.messaging.XmlRequest#makeResponse(org.w3c.dom.Document)
     */
    public XmlResponse makeResponse( Document response ) throws XmlMessageException
    {
        // Hands both this request and the received Document to the provider, which builds the
        // XmlResponse.
        return provider.makeResponse( this, response );
    }
}
