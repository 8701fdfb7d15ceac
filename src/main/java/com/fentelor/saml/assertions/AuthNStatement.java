/*
 * A Statement recording which method authenticated a Subject and when; its three values are fixed
 * at construction.
 */
package com.fentelor.saml.assertions;

import java.util.Date;

/**
 * An AuthenticationStatement: the subject was authenticated by a method at an instant.
 */
public class AuthNStatement extends Statement {
	private Subject subject;
	private String authenticationMethod;
	/**
	 * The same Date object is stored and returned, so changing it elsewhere changes this
	 * statement.
	 */
	private Date authenticationInstant;

	public AuthNStatement(Subject subject, String authenticationMethod, Date authenticationInstant) {
		this.subject = subject;
		this.authenticationMethod = authenticationMethod;
		this.authenticationInstant = authenticationInstant;
	}

	public Subject getSubject() {
		return subject;
	}

	public String getAuthenticationMethod() {
		return authenticationMethod;
	}

	public Date getAuthenticationInstant() {
		return authenticationInstant;
	}
}
