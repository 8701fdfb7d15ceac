/*
 * Treats an attribute as an ID when its local name is "id" in any letter case, ignoring the
 * element and the namespace.
 */
package com.fentelor.xpath;

import org.w3c.dom.Element;

public class SimpleIDDiscriminator
    implements IDDiscriminator {

    public SimpleIDDiscriminator() {
    }
    public boolean isIDAttribute(Element elem, String namespaceURI, String localName) {
        return "id".equalsIgnoreCase(localName);
    }
}
