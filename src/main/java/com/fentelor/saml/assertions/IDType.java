package com.fentelor.saml.assertions;

/**
 * The value of an ID attribute: AssertionID, RequestID or ResponseID.
 */
public class IDType {
	private String value;

	public IDType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public String toString() {
		return value;
	}
}
