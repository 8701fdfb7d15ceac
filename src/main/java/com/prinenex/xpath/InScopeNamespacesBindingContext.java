package com.prinenex.xpath;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/*
 * This class adds an InScopeNamespaces context to an evaluation by replacing
 * its BindingContext. To do this it is necessary to have a BindingContext
 * to delegate to as well as the context node.
 */
public class InScopeNamespacesBindingContext implements BindingContext {

BindingContext      def;
Node                context;

public InScopeNamespacesBindingContext(BindingContext def, Node context) {
    this.def = def;
    this.context = context;
    }

private static Node parent(Node n) {
    if (n.getNodeType() == Node.ATTRIBUTE_NODE) {
        return ( (Attr) n).getOwnerElement();
        }
    else {
        return n.getParentNode();
        }
    }

public String    getNamespaceURI(String prefix) {
    if (prefix == null) {
        return null;
        }
    Node n = context;
    while (n != null) {
        if (n.getNodeType() == Node.ELEMENT_NODE) {
            Element elt = (Element) n;
            Attr attr = elt.getAttributeNode("xmlns:" + prefix);
            if (attr != null) {
                return attr.getNodeValue();
                }
            }
        n = parent(n);
        }
    return def.getNamespaceURI(prefix);
    }

public Object           getVariable(String namespaceURI, String localName) {
    return def.getVariable(namespaceURI, localName);
    }

public Function         getFunction(String namespaceURI, String localName) {
    return def.getFunction(namespaceURI, localName);
    }

}
