package com.fentelor.saml.assertions;

/**
 * A reference to an ID: InResponseTo or AssertionIDReference.
 */
public class IDReferenceType {
	private String value;

	public IDReferenceType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public String toString() {
		return value;
	}
}
