/*
 * Answers an attribute query with an array of attribute statements, and may throw Exception.
 */
package com.fentelor.saml.authorities;

import com.fentelor.saml.assertions.AttributeStatement;
import com.fentelor.saml.protocol.AttributeQuery;

public interface AttributeStatementProvider {
	public AttributeStatement[] processAttributeQuery(AttributeQuery aq) throws Exception;
}
