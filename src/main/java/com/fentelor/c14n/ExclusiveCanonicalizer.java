package com.fentelor.c14n;

import com.fentelor.util.Debug;
import com.fentelor.util.Namespaces;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 *  Exclusive 1.0 canonicalization class.
 *
 *
 */
public class ExclusiveCanonicalizer extends Canonicalizer {
    public static String Namespace = Namespaces.EXCC14N.getUri();

    //J-
    private java.util.List prefixList = new java.util.ArrayList();

    private java.util.HashMap ancestralNamespaces = new java.util.HashMap();

    private java.util.List namespaceStack = new java.util.ArrayList();
    //J+

    /**
     * Creates an <code>ExclusiveCanonicalizer</code> object.
     *
     * @throws IOException if the output writer cannot be created.
     */
    public ExclusiveCanonicalizer() throws IOException {
    }

    /**
     * Add every namespace to the ancestralNamespaces Map that we get given.
     *
     * @param node the node being canonicalized.
     * @param namespaces namespace declarations in scope, keyed by prefix.
     */
    void handleAncestralNamespaces(Node node, Map namespaces) {
        this.ancestralNamespaces.putAll(namespaces);
    }

    /**
     * This method tests if the given namespace attribute should be added at the
     * given node.
     *
     * @param attribute the namespace declaration.
     * @param node the node being canonicalized.
     * @return true for the default namespace and prefixes in the inclusive list.
     */
    boolean shouldAncestralAttributeBeAdded(Attr attribute, Node node) {
        String s = ops.getLocalName(attribute);

        if ("xmlns".equals(s)) {
            return true;
        }

        return prefixList.contains(s);
    }

    /**
     * Sets the prefixes whose namespace declarations are always output.
     *
     * @param list the inclusive namespace prefix list.
     *
     * @throws CanonicalizationException if the list is null.
     */
    public void setInclusivePrefixList(java.util.List list)
        throws CanonicalizationException {
        if (list == null) {
            throw new CanonicalizationException("prefix cannot be null");
        }

        this.prefixList = list;
    }

    /**
     * On an element, we must output declarations for the visibly used namespaces. However, we must
     * not output declarations for that namespace that are still present further up the hierarchy
     * provided that they haven't changed and also not declaration that were part of the prefix list.
     *
     * @param node the element about to be output.
     */
    void beforeElement(Node node) {
        dbg(Debug.ALL,
            new StringBuffer().append("Add visibly used namespaces for node")
            .append(node).toString());

        //add the namespaces *this* element xmlns="", or xmlns:foo="" uses
        List visiblePrefixes = new ArrayList();

        String elemPrefix = ops.getPrefix(node);

        if (elemPrefix == null) {
            elemPrefix = "xmlns";
        }

        dbg(Debug.ALL,
            new StringBuffer().append("Add ").append(elemPrefix).append(" to list")
            .toString());

        visiblePrefixes.add(elemPrefix);

        //add any other namespaces that we need
        NamedNodeMap attrs = node.getAttributes();

        if (attrs != null) {
            int len = attrs.getLength();

            for (int i = 0; i < len; i++) {
                Attr attr = (Attr)attrs.item(i);

                if (!AttributeComparator.isNamespacePrefix(attr)) {
                    String attrPrefix = ops.getPrefix(attr);

                    if (attrPrefix != null) {
                        dbg(Debug.ALL,
                            new StringBuffer().append("Add ").append(attrPrefix).
                            append(" to list").toString());

                        visiblePrefixes.add(attrPrefix);
                    }
                }
            }
        }

        /*
         * Save the current namespace scope; afterElement restores it.
         */
        namespaceStack.add(ancestralNamespaces);

        ancestralNamespaces = (HashMap)ancestralNamespaces.clone();

        /*
         * Record this element's namespace declarations in the current scope
         * and remove those that are neither visibly used nor in the
         * inclusive prefix list.
         */
        if (attrs != null) {
            int len = attrs.getLength();

            for (int i = 0; i < len; i++) {
                Attr attr = (Attr)attrs.item(i);

                if ((attr != null) && AttributeComparator.isNamespacePrefix(attr)) {
                    String nsPrefix = ops.getLocalName(attr);
                    this.ancestralNamespaces.put(nsPrefix, attr);

                    if (!this.prefixList.contains(nsPrefix) &&
                            !visiblePrefixes.contains(nsPrefix)) {
                        dbg(Debug.ALL,
                            new StringBuffer().append(
                                "Removing namespace ").append(nsPrefix).toString());

                        ((Element)node).removeAttributeNode(attr);
                        i--;
                    }
                }
            }
        }

        for (Iterator iter = ancestralNamespaces.values().iterator();
                iter.hasNext();) {
            Attr attr = (Attr)iter.next();
            String nsPrefix = ops.getLocalName(attr);

            if ((!this.prefixList.contains(nsPrefix) &&
                    !visiblePrefixes.contains(nsPrefix))) {
                continue;
            }

            dbg(Debug.ALL,
                new StringBuffer().append(
                    "Adding namespace ").append(nsPrefix).toString());

            ((Element)node).setAttributeNS(ops.getNamespaceURI(attr),
                attr.getName(), attr.getValue());
        }
    }

    void afterElement(Node node) {
        ancestralNamespaces = (HashMap)namespaceStack.remove(namespaceStack.size() -
                1);
    }

    /**
     * Remove any namespaces declarations that were previously declared further up the
     * hierarchy.
     *
     * @param node the element being output.
     * @param topNode the root of the tree being canonicalized.
     * @return the node.
     */
    protected Node removeExtraNamespaces(Node node, Node topNode) {
        NamedNodeMap attrs = node.getAttributes();

        if (attrs == null) {
            return node;
        }

        int len = attrs.getLength();

        for (int i = 0; i < len; i++) {
            Attr attr = (Attr)attrs.item(i);

            if (attr == null) {
                continue;
            }

            String value = attr.getValue();

            if (!AttributeComparator.isNamespacePrefix(attr)) {
                continue;
            }

            Node parent = node.getParentNode();

            outer: 
            while ((parent != null) && (parent.getNodeType() != Node.DOCUMENT_NODE)) {
                Attr parentAttr = ((Element)parent).getAttributeNode(attr.getName());

                //found their prefix
                if (parentAttr != null) {
                    if (parentAttr.getValue().equals(value)) {
                        //they match, remove this attribute because it's already defined
                        ((Element)node).removeAttributeNode(attr);
                        i--; //stay at this index since an attribute was removed
                    }

                    break outer;
                } else if (parent == topNode) { //reached the top node without finding a declaration
                    break outer;
                } else { //keep searching further up the ancestors
                    parent = parent.getParentNode();
                }
            }
        }

        return node;
    }
}
