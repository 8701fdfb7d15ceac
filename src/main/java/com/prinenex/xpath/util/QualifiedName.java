package com.prinenex.xpath.util;

import java.io.Serializable;

/**
 * This class represents a "qualified name" as defined by the XPath
 * and XSLT specifications. A qualified name is a tuple consisting
 * of a namespace prefix and a local-name. The purpose of this class
 * is to enable a uniform treatment of different types of qualified
 * names used in XPath expressions, including node types (which
 * represent a qualified name of which either the prefix or the
 * local-name may have the value {true}*{/true}), axis names, and
 * function and variable names.
 */
public final class QualifiedName implements Serializable {

    // The namespace prefix of this QualifiedName
    // Note that this may be null representing the default namespace.
    // Note that this may be {true}*{/true}, and represent the
    // set of all available namespaces.
    private String prefix;

    // The local name of this QualifiedName
    // Note that for expanded names this may be null.
    // Note that this may be {true}*{/true}, and represent the
    // set of all available local names.
    private String localName;

    /**
     * Constructs an instance with null local name and namespace prefix.
     */
    public QualifiedName() {
        this(null, null);
    }

    /**
     * Constructs an instance with the specified local name and
     * null namespace prefix.
     */
    public QualifiedName(String localName) {
        this(null, localName);
    }

    /**
     * Constructs an instance with the specified local name and
     * namespace prefix.
     */
    public QualifiedName(String prefix, String localName) {
        this.prefix = prefix;
        this.localName = localName;
    }

    /**
     * Gets the namespace prefix.
     *
     * @return The namespace prefix.
     */
    public String getPrefix() {
        return prefix;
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
        if (ob instanceof QualifiedName) {
            QualifiedName n = (QualifiedName) ob;
            return (localName == null && n.localName == null ||
                    localName != null && localName.equals(n.localName)) &&
                (prefix == null && n.prefix == null ||
                 prefix != null && prefix.equals(n.prefix));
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
        return (prefix == null ? 0 : prefix.hashCode()) +
            (localName == null ? 0 : localName.hashCode());
    }

    /**
     * Gets the fully qualified name of this node as a string.
     *
     * @return The qualified name of this node as a string.
     */
    public String toString() {
        if (prefix == null) {
            return localName;
        } else {
            return new StringBuffer().append(prefix).append(":").
                append(localName).toString();
        }
    }

}
