/*
 * Holds an assertion's Advice: assertion ID references and nested assertions, each array stored as
 * given and returned uncopied.
 */
package com.fentelor.saml.assertions;

public class Advice {
	private IDReferenceType[] idRefs;
	private Assertion[] assertions;

	public Advice(IDReferenceType[] idRefs, Assertion[] assertions) {
		this.idRefs = idRefs;
		this.assertions = assertions;
	}

	public IDReferenceType[] getAssertionIDReferences() {
		return idRefs;
	}

	public Assertion[] getAssertions() {
		return assertions;
	}
}
