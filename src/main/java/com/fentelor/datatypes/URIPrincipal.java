/*
 * Wraps a non-null URI string as a java.security.Principal whose name is that URI. Equality,
 * hashing and toString all use the same string.
 */
package com.fentelor.datatypes;

import java.security.Principal;

/**
 * A URI that represents an entity.
 *
 */
public class URIPrincipal implements Principal {

    /**
     * Construct a URI principal.
     *
     * @param uri URI that is the principal.
     */
    public URIPrincipal(String uri) {
	// Rejecting null here lets hashCode and equals call methods on uri without a null check.
	if (uri == null)
	    throw new IllegalArgumentException("uri is null");
	this.uri = uri;
    }
    
    /**
     * Get the URI that is the principal.
     */
    public String getName() {
	return uri;
    }
    
    /**
     * {@inheritDoc}
     *
     *
     */
    public int hashCode() {
	return uri.hashCode();
    }
    
    /**
     * {@inheritDoc}
     *
     *
     */
    public boolean equals(Object obj) {
	return
	    obj != null &&
	    obj instanceof URIPrincipal &&
	    equals((URIPrincipal)obj);
    }
    
    /**
     * {@inheritDoc}
     *
     *
     */
    public String toString() {
	return uri;
    }
    
    /**
     * Compares principals for equality.
     *
     * @param principal the principal to match this one
     * @return <code>true</code> if URIs in this URI principle is equal to
     *     that in <code>principal</code>.
     */
    public boolean equals(URIPrincipal principal) {
	// Compares the strings exactly, so URIs that differ only in letter case are different
	// principals.
	return uri.equals(principal.uri);
    }
    
    /* Implementation */
    
    private String uri;
}
