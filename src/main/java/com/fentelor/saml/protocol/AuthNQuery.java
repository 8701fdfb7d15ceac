/*
 * A subject query that may name an authentication method.
 */
package com.fentelor.saml.protocol;

import com.fentelor.saml.assertions.Subject;

public class AuthNQuery extends SubjectQuery {
	/**
	 * Stays null unless the two-argument constructor supplied a method.
	 */
	private String authNMethod = null;
	public AuthNQuery(Subject s) {
		super(s);
	}
	public AuthNQuery(Subject s, String aMethod) {
		super(s);
		this.authNMethod = aMethod;
	}
	public String getAuthenticationMethod() {
		return authNMethod;
	}
	
}
