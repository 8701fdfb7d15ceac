/*
 * Holds an XML qualified name as a namespace URI, an optional prefix and a local name. It is built
 * either from explicit parts or by splitting a prefix:name string and resolving the prefix through
 * a map supplied by the caller. Equality compares only the local name and the URI, so two QNames
 * whose different prefixes are bound to the same URI are equal. toString rebuilds the prefixed
 * form.
 */
package com.fentelor.datatypes;

import java.util.Map;

/**
 * A qualified XML identifier.
 *
 */
public final class QName {
    
    /**
     * Construct a QName object given a qualified name, or element in an
     * XML document.
     *
     * @param uri namespace URI.
     * @param prefix namespace prefix.
     * @param name local identifier.
     */
    public QName(String uri, String prefix, String name) {
	this.uri = uri;
	this.prefix = prefix;
	this.name = name;
    }

    
    /**
     * Construct a QName object given a qualified name, or element in an
     * XML document.
     *
     * @param val qualified name in the form <code>prefix:name</code>.
     * @param namespaces a map bindings <code>prefix</code> to the corresponding
     *   namespace URI.
     */
    public QName(String val, Map namespaces)
	throws IllegalArgumentException {

	int i = val.indexOf(':');

	// A leading or trailing colon would leave an empty prefix or name, so both are rejected. Only
	// the first colon splits, so "a:b:c" gives prefix "a" and name "b:c".
	if (i == 0 || i == val.length() - 1)
	    throw new IllegalArgumentException(
		"Misplaced colon in QName: " + val);

	// With no colon, i is -1, so only name is set and prefix and uri stay null.
	if (i > 0) {
	    prefix = val.substring(0, i);
	    name = val.substring(i + 1);
	    // Map values are cast to String. A prefix with no binding is an error rather than leading
	    // to a null URI.
	    uri = (String)namespaces.get(prefix);
	    if (uri == null)
		throw new IllegalArgumentException(
		    "unknown prefix in QName: " + val);
	} else
	    name = val;
    }
    
    
    /**
     * Get namespace URI of this qualified name or element.
     *
     * @return namespace URI.
     */
    public String getNamespaceURI() {
	return uri;
    }

    
    /**
     * Get namespace prefix of this qualified name or element.
     *
     * @return namespace prefix, or <code>null</code> if prefix not specified.
     */
    public String getNamespacePrefix() {
	return prefix;
    }

    
    /**
     * Get namespace local name of this qualified name or element.
     *
     * @return local name.
     */
    public String getLocalName() {
	return name;
    }
    
    
    /**
     * {@inheritDoc}
     *
     * @param o object to check equality with.
     */
    public boolean equals(Object o) {
	try {
	    if (o == null) return false;
	    QName other = (QName)o;
	    if (!name.equals(other.name)) return false;
	    // A null URI matches only another null URI.
	    if (uri == null) return other.uri == null;
	    return uri.equals(other.uri);
	} catch (ClassCastException e) {
	    return false;
	}
    }

    /**
     * {@inheritDoc}
     */
    public int hashCode() {
	return (name == null ? 0 : name.hashCode()) * 31
	    + (uri == null ? 0 : uri.hashCode());
    }

    /**
     * {@inheritDoc}
     *
     *
     */
    public String toString() {
        // Prefix is null when the QName was built from an unprefixed string, and then only the
        // local name is returned.
        if (prefix != null)
            return prefix + ':' + name;
	else
	    return name;
    }
    
    
    /* Implementation */
    
    private String uri;
    private String prefix;
    private String name;
}
