/*
 * Answers an authentication query with an array of authentication statements, and may throw.
 */
package com.fentelor.saml.authorities;

import com.fentelor.saml.assertions.AuthNStatement;
import com.fentelor.saml.protocol.AuthNQuery;

public interface AuthNStatementProvider {
	public AuthNStatement[] processAuthNQuery(AuthNQuery aq) throws Exception;
}
