/*
 * Answers an authorization decision query with an array of authorization decision statements, and
 * may throw.
 */
package com.fentelor.saml.authorities;

import com.fentelor.saml.assertions.AuthZDecisionStatement;
import com.fentelor.saml.protocol.AuthZDecisionQuery;

public interface AuthZDecisionStatementProvider {
	public AuthZDecisionStatement[] processAuthZDecisionQuery(AuthZDecisionQuery aq) throws Exception;
}
