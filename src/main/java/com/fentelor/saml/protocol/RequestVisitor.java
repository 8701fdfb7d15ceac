/*
 * Callbacks for walking a request and its query.
 */
package com.fentelor.saml.protocol;

public interface RequestVisitor {
	public void visitRequest(Request request);
	public void visitQuery(Query query);
}
