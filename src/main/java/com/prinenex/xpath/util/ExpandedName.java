package com.prinenex.xpath.util;

import java.io.Serializable;
import java.util.Map;

/**
 * This class represents an "expanded name" as defined by the XPath
 * and XSLT specifications. An expanded name is a tuple consisting
 * of a URI and a local-name. This class replaces the more commonly
 * used pair consisting of a qualified-name and a map from prefixes
 * to namespace URIs, referred to by the specification as a "static
 * context". The purpose of this class is to reduce the depth of
 * processing required to request a function from a function
 * library, or to compare two expanded names.
 */
public final class ExpandedName implements Serializable {

    // The URI of the namespace this ExpandedName is in.
    // Note that this may be null representing the null namespace.
    private String namespaceURI;

    // The local name of this ExpandedName
    // Note that for expanded names this may be null.
    private String localName;

    /**
     * Constructs an instance with null local name and
     * namespace URI.
     */
    public ExpandedName() {
        this((String) null, (String) null);
    }

    /**
     * Constructs an instance with the specified local
     * name and null namespace URI.
     */
    public ExpandedName(String localName) {
        this((String) null, localName);
    }

    /**
     * Constructs an instance with the specified local
     * name and namespace URI.
     */
    public ExpandedName(String namespaceURI, String localName) {
        this.namespaceURI = namespaceURI;
        this.localName = localName;
    }

    /**
     * Constructs an instance with the specified local
     * name and namespace URI.
     */
    public ExpandedName(QualifiedName qname, Map namespaces) {
        this((String) namespaces.get(qname.getPrefix()), qname.getLocalName());
    }

    /**
     * Gets the namespace URI.
     *
     * @return The namespace URI.
     */
    public String getNamespaceURI() {
        return namespaceURI;
    }

    /**
     * Gets the local name.
     *
     * @return The local name.
     */
    public String getLocalName() {
        return localName;
    }

    /**
     * Compares this object with the specified object for equality.
     *
     * @param ob The reference object with which to compare.
     * @return true if this object is the same as the obj argument;
     *    false otherwise.
     */
    public boolean equals(Object ob) {
        if (ob instanceof ExpandedName) {
            ExpandedName n = (ExpandedName) ob;
            return (localName == null && n.localName == null ||
                    localName != null && localName.equals(n.localName)) &&
                (namespaceURI == null && n.namespaceURI == null ||
                 namespaceURI != null && namespaceURI.equals(n.namespaceURI));
        } else {
            return false;
        }
    }

    /**
     * Gets a hash code value for this object.
     *
     * @return A hash code value for this object.
     */
    public int hashCode() {
        return (namespaceURI == null ? 0 : namespaceURI.hashCode()) +
            (localName == null ? 0 : localName.hashCode());
    }

    /**
     * Gets the fully qualified name of this node as a string.
     *
     * @return The qualified name of this node as a string.
     */
    public String toString() {
        return new StringBuffer().append("\"").append(namespaceURI).
            append("\":").append(localName).toString();
    }

}
