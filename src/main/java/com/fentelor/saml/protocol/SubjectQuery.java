/*
 * The base for queries about a subject, which is set once when the object is constructed.
 */
package com.fentelor.saml.protocol;

import com.fentelor.saml.assertions.Subject;

public abstract class SubjectQuery extends Query {
	private Subject subject;

	public SubjectQuery(Subject subject) {
		this.subject = subject;
	}

	public Subject getSubject() {
		return subject;
	}
}
