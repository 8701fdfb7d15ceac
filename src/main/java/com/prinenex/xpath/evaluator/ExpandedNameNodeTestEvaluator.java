/*
 * Filters a node array in place, keeping only nodes of the given principal type whose DOM
 * namespace URI and local name match a name fixed at construction. A null or "*" local name
 * matches any local name, but the namespace must still match exactly, with a null URI matching
 * only nodes in no namespace.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.util.ExpandedName;
import com.prinenex.xpath.util.NodeArray;

import org.w3c.dom.Node;

public class ExpandedNameNodeTestEvaluator extends NodeTestEvaluator {

    private String namespaceURI;
    private String localName;
    boolean wildcard;

    public ExpandedNameNodeTestEvaluator(ExpandedName name) {
        namespaceURI = name.getNamespaceURI();
        localName = name.getLocalName();
        if (localName == null) {
            localName = "*";
        }
        // The wildcard flag is decided once here, so filter does not have to compare strings to
        // detect "*" for every node.
        wildcard = localName.equals("*");
    }

    public void filter (InvocationContext invocationContext, NodeArray na, short principalNodeType) {
        int j = 0;
        for(int i = 0, l = na.len; i < l; i ++) {
            Node node = na.nodes[i];
            if (node.getNodeType() == principalNodeType) {
                String nodeNamespaceURI = node.getNamespaceURI();
                String nodeLocalName = node.getLocalName();
                // Under a wildcard, a test with no namespace URI still rejects every namespaced
                // node; "*" relaxes only the local name.
                if ((wildcard
                     || ((localName != null) && localName.equals(nodeLocalName)))
                    && ((namespaceURI == null && nodeNamespaceURI == null)
                        || (namespaceURI != null && namespaceURI.equals(nodeNamespaceURI)))) {
                    // Kept nodes are compacted toward the front; j never passes i, so no unread
                    // slot is overwritten, and truncate drops the leftover tail.
                    na.nodes[j++] = node;
                }
            }
        }
        na.truncate(j);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (namespaceURI != null) {
            sb.append("\"");
            sb.append(namespaceURI);
            sb.append("\":");
        }
        sb.append(localName);
        return sb.toString();
    }

}
