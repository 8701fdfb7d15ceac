package com.fentelor.messaging;

import org.w3c.dom.Document;

/**
 * Thrown when a message cannot be built, sent, validated or verified.
 * Keeps the message document concerned, if any, and the cause.
 */
public class XmlMessageException extends Exception {

    private Document doc;

    public XmlMessageException() {
    }

    public XmlMessageException( String message ) {
        super(message);
    }

    public XmlMessageException( Exception cause ) {
        super(cause);
    }

    public XmlMessageException( Document doc ) {
        this.doc = doc;
    }

    public XmlMessageException( String message, Exception cause ) {
        super(message, cause);
    }

    public XmlMessageException( String message, Document doc ) {
        super(message);
        this.doc = doc;
    }

    public XmlMessageException( Exception cause, Document doc ) {
        super(cause);
        this.doc = doc;
    }

    public XmlMessageException( String message, Exception cause, Document doc ) {
        super(message, cause);
        this.doc = doc;
    }

    /**
     * Returns the message document concerned, or <code>null</code>.
     */
    public Document getXML() {
        return doc;
    }

    /**
     * Returns the exception that caused this one, or <code>null</code>.
     */
    public Exception detail() {
        Throwable e = getCause();
        return (e instanceof Exception) ? (Exception)e : null;
    }
}
