/*
 * Matches nodes against a prefixed name by resolving namespaces itself. The test's prefix is
 * turned into a URI through the binding context, while each node's URI is found by walking up its
 * ancestors for xmlns declarations. Local names come from the DOM or are split from the qualified
 * node name. filter keeps nodes of the principal type whose names match, compacting the array in
 * place.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.util.NodeArray;
import com.prinenex.xpath.util.QualifiedName;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class QualifiedNameNodeTestEvaluator extends NodeTestEvaluator {


    /**
     * Attributes have no DOM parent node, so their owner element is used, letting prefix
     * resolution reach declarations on the element that carries the attribute.
     */
    static Node parent(Node n) {
        if (n.getNodeType() == Node.ATTRIBUTE_NODE) {
            return ((Attr) n).getOwnerElement();
        }
        return n.getParentNode();
    }

    static String getLocalName(String name) {
        // The split is at the last colon: "a:b:c" gives local name "c" and, in getPrefix, prefix
        // "a:b".
        int colonPos = name.lastIndexOf(':');
        if(colonPos == -1) {
            return name;
        }
        return name.substring(colonPos + 1, name.length());
    }

    static String getLocalName(Node n) {
        switch(n.getNodeType()) {
        case Node.ELEMENT_NODE:
        case Node.ATTRIBUTE_NODE:
            String name = n.getLocalName();
            // Nodes created without namespace support report a null local name, so the node name
            // is split instead.
            if(name != null) {
                return name;
            }
            return getLocalName(n.getNodeName());
        }
        // Other node types have no local name here, so only a wildcard test can accept them.
        return null;
    }

    static String getPrefix(String name) {
        int colonPos = name.lastIndexOf(':');
        if(colonPos == -1) {
            return null;
        }
        return name.substring(0, colonPos);
    }

    static String getPrefix(Node n) {
        switch(n.getNodeType()) {
        case Node.ELEMENT_NODE:
        case Node.ATTRIBUTE_NODE:
            return getPrefix(n.getNodeName());
        }
        return null;
    }

    // Walks up the ancestors looking for the xmlns declaration of the prefix.
    static String resolvePrefix(String prefix, Node n) {
        while(n != null) {
            if(n.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) n;
                Attr a;
                if(prefix == null) {
                    a = e.getAttributeNode("xmlns");
                } else {
                    a = e.getAttributeNode("xmlns:" + prefix);
                }
                if(a != null) {
                    String x = a.getValue();
                    // An empty value such as xmlns="" undeclares the namespace and ends the search
                    // with null instead of inheriting an outer declaration.
                    if("".equals(x)) {
                        return null;
                    }
                    return x;
                }
            }
            n = parent(n);
        }
        // Reaching past the root without a declaration means the prefix is unbound and the result
        // is null.
        return null;
    }

    static String getNamespaceURI(Node n) {
        switch(n.getNodeType()) {
        case Node.ELEMENT_NODE:
        case Node.ATTRIBUTE_NODE:
            // An unprefixed attribute is in no namespace, while an unprefixed element takes the
            // nearest default xmlns declaration.
            if((getPrefix(n) == null) && (n.getNodeType() == Node.ATTRIBUTE_NODE)) {
                return null;
            }
            return resolvePrefix(getPrefix(n), n);
        }
        return null;
    }


    private String prefix;
    private String localName;
    boolean wildcard;

    public QualifiedNameNodeTestEvaluator(QualifiedName name) {
        prefix = name.getPrefix();
        localName = name.getLocalName();
        if (localName == null) {
            localName = "*";
        }
        wildcard = localName.equals("*");
    }

    public void filter(InvocationContext invocationContext, NodeArray na, short principalNodeType) {

        String namespaceURI;
        if (prefix == null) {
            namespaceURI = null;
        } else {
            // The prefix is resolved once per filter call, not once per node.
            namespaceURI = invocationContext.getBindingContext().getNamespaceURI(prefix);
        }
        int j = 0;
        for(int i = 0, l = na.len; i < l; i ++) {
            Node node = na.nodes[i];
            if(node.getNodeType() == principalNodeType) {
                String nodeNamespaceURI = getNamespaceURI(node);
                String nodeLocalName = getLocalName(node);
                // A wildcard with no prefix accepts any namespace. Otherwise a null test URI
                // matches only nodes in no namespace, so an unprefixed foo rejects a foo element
                // under a default xmlns.
                if(((wildcard
                     || ((localName != null) && localName.equals(nodeLocalName)))
                    && ((wildcard && namespaceURI == null)
                        || (namespaceURI == null && nodeNamespaceURI == null)
                        || (namespaceURI != null && namespaceURI.equals(nodeNamespaceURI))))) {
                    na.nodes[j ++] = node;
                }
            }
        }
        na.truncate(j);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (prefix != null) {
            // The prefix is printed in braces, e.g. {p}:name, rather than as p:name.
            sb.append("{");
            sb.append(prefix);
            sb.append("}:");
        }
        sb.append(localName);
        return sb.toString();
    }
}
