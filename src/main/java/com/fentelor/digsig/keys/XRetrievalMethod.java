/*
 * Represents an XML Signature RetrievalMethod through its URI and Type attributes, either read
 * from an existing element or given as values. getElement returns the parsed element when that
 * element had a parent, and otherwise builds a new one from url and type.
 */
package com.fentelor.digsig.keys;

import com.fentelor.definitions.DigSigDefinitions;
import com.fentelor.digsig.util.DOMHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XMLDSIG RetrievalMethod Element.
 */
public class XRetrievalMethod implements DigSigDefinitions {

    private static DOMHelper ops = DOMHelper.getInstance();

    private Element retrievalMethod = null;
    private Document document = null;
    private Element keyInfo = null;
    private String url;
    private String type;

    public XRetrievalMethod(Element elem) {
        this.keyInfo = (Element) elem.getParentNode();
        this.document = elem.getOwnerDocument();
        retrievalMethod = elem;
        this.url = elem.getAttribute("URI");
        this.type = elem.getAttribute("Type");
    }

    public XRetrievalMethod(Document document, String url, String type) {
        this.document = document;
        this.url = url;
        this.type = type;
    }

    public Element getElement() {
        // Each call in this branch creates a new element, so two calls yield two distinct
        // elements.
        if (keyInfo == null) {
            Element e = ops.createElem(document, "RetrievalMethod");
            ops.appendAttr(e, "URI", url);
            ops.appendAttr(e, "Type", type);
            return e;
        } else {
            return retrievalMethod;
        }
    }
}
