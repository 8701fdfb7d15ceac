package com.fentelor.xpath;

import org.w3c.dom.Element;

/**
 * This interface provides a callback through which a client can determine
 * whether or not an attribute is in fact an "ID" type.
 */
public interface IDDiscriminator {
    public boolean isIDAttribute(Element elem, String namespaceURI, String localName);
}
