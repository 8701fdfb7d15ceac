/*
 * Pairs one Subject with its Attribute array as a Statement; the array is kept and returned as
 * passed, not copied.
 */
package com.fentelor.saml.assertions;

public class AttributeStatement extends Statement {
	private Subject subject;
	private Attribute[] attributes;

	public AttributeStatement(Subject subject, Attribute[] attributes) {
		this.subject = subject;
		this.attributes = attributes;
	}

	public Subject getSubject() {
		return subject;
	}

	public Attribute[] getAttributes() {
		return attributes;
	}
}
