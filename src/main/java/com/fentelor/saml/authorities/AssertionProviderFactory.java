/*
 * Supplies the assertion provider and one statement provider for each query kind: authentication,
 * authorization decision and attribute. Any of these creations may throw.
 */
package com.fentelor.saml.authorities;

public interface AssertionProviderFactory {
	public AssertionProvider newAssertionProvider() throws Exception;
	public AuthNStatementProvider newAuthNStatementProvider() throws Exception;
	public AuthZDecisionStatementProvider newAuthZDecisionStatementProvider() throws Exception;
	public AttributeStatementProvider newAttributeStatementProvider() throws Exception;
}
