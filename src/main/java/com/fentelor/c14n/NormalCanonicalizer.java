package com.fentelor.c14n;

import java.io.IOException;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * Inclusive canonical XML 1.0 canonicalization class.
 */
public class NormalCanonicalizer extends Canonicalizer {
    public static String Namespace = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

    // constructor

    /**
     * Creates a <code>NormalCanonicalizer</code> object.
     *
     * @throws IOException if an error occurs.
     */
    public NormalCanonicalizer() throws IOException {
    }

    /**
     * Does nothing; all ancestral namespaces are kept.
     *
     * @param node the node being canonicalized.
     * @param namespaceMap namespace declarations in scope, keyed by prefix.
     */
    void handleAncestralNamespaces(Node node, Map namespaceMap) {
    }

    //No per-element namespace handling is needed here.
    void beforeElement(Node node) {
    }

    void afterElement(Node node) {
    }

    /**
     * Decides whether an ancestral namespace declaration is added to the node.
     *
     * @param attribute the namespace declaration.
     * @param node the node being canonicalized.
     *
     * @return false only for an empty default namespace declaration.
     */
    boolean shouldAncestralAttributeBeAdded(Attr attribute, Node node) {
        //skip a default namespace declaration that is empty (meaning xmlns="")
        if ("xmlns".equals(ops.getLocalName(attribute)) &&
                "".equals(attribute.getValue())) {
            return false;
        }

        return true;
    }
}
