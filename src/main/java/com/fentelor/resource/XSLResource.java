/*
 * Declares XSLT processing: compile a stylesheet Document into an opaque Stylesheet handle, then
 * apply it, or do both in one call.
 */
package com.fentelor.resource;

import java.io.IOException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public interface XSLResource {
    public interface Stylesheet {
    }

    Document process(Document xml, Document xsl)
	throws IOException;

    Stylesheet compile(Document xsl)
	throws SAXException;

    Document process(Document xml, Stylesheet xsl)
	throws SAXException;
}
