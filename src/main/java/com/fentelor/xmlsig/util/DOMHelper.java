/*
 * Wraps a shared DOMOperations object with helpers that build and navigate elements in the XML
 * signature namespace under the "dsig" prefix. The one instance is reachable only through
 * getInstance, which also stores DOMOperations in a static field. Every other method delegates to
 * that field.
 */
package com.fentelor.xmlsig.util;

import com.fentelor.resource.DOMOperations;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMHelper
{

    static DOMHelper helper = new DOMHelper();
    static DOMOperations dom = null;
    public static DOMHelper getInstance() {
        // The DOMOperations instance is fetched again on each call. The constructor is private, so
        // any holder of the instance has come through here and dom is already set.
        dom = DOMOperations.getInstance();
        return helper;
    }
    private DOMHelper()
    {
    }
    public Element firstElementChild(Node node)
    {
        return dom.firstElementChild(node);
    }
    
    public Element nextElementSibling(Node node)
    {
    	return dom.nextElementSibling(node);
    }

    public Element appendElem(Node parent, String localName) {
        return dom.appendElementByExpandedName(parent, "http://www.w3.org/2000/09/xmldsig#", "dsig", localName);
    }

    public String getLocalName(Node n) {
        return dom.getLocalName(n);
    }
    public void setNamespace(Element elt, String prefix, String namespaceURI) {
        dom.setNamespace(elt, prefix, namespaceURI);
    }
    public Element createElem(Document parent, String localName) {
        Element elt = parent.createElementNS("http://www.w3.org/2000/09/xmldsig#", "dsig:" + localName);
        setNamespace(elt, "dsig", "http://www.w3.org/2000/09/xmldsig#");
        return elt;
    }
    public void appendAttr(Element owner, String localName, String value) {
        // Null namespace and prefix give an unqualified attribute, unlike the dsig-qualified
        // elements built above.
        dom.setAttributeByExpandedName(owner, null, null, localName, value);
    }
}
