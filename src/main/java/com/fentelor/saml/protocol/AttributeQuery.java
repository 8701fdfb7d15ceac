/*
 * A subject query that asks for the attributes named by its designators, and may also carry a
 * resource string.
 */
package com.fentelor.saml.protocol;

import com.fentelor.saml.assertions.AttributeDesignator;
import com.fentelor.saml.assertions.Subject;

public class AttributeQuery extends SubjectQuery {
	private AttributeDesignator[] attributeDesignators;
	/**
	 * Stays null when the two-argument constructor is used.
	 */
	private String resource = null;
	public AttributeQuery(Subject subject, AttributeDesignator[] designators) {
		super(subject);
		// The caller's array is stored and returned as it is, not copied, so later changes to it
		// show through.
		attributeDesignators = designators;
	}
	public AttributeQuery(Subject subject, AttributeDesignator[] designators, String resource) {
		super(subject);
		attributeDesignators = designators;
		this.resource = resource;
	}
	public AttributeDesignator[] getAttributeDesignators() {
		return attributeDesignators;
	}
	public String getResource() {
		return resource;
	}
}
