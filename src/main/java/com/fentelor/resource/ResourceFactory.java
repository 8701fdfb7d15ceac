/*
 * Lazily creates one XMLResource and one XSLResource on first request, caches them in static
 * fields, and builds the XSL resource on the XML one.
 */
package com.fentelor.resource;

public class ResourceFactory {
    static XMLResource xml = null;
    static XSLResource xsl = null;

    private ResourceFactory() {}
    public static XMLResource getXMLResource() {
        if (xml == null)
	    xml = new JaxpXmlResource();

	return xml;
    }

    public static XSLResource getXSLResource() {
        if (xsl == null)
	    xsl = new TrAXXSLResource(getXMLResource());

	return xsl;
    }
}
