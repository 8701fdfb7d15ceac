/*
 * Callbacks for walking a response: one for the response itself and one each for assertions,
 * advice, conditions and statements.
 */
package com.fentelor.saml.protocol;

import com.fentelor.saml.assertions.Advice;
import com.fentelor.saml.assertions.Assertion;
import com.fentelor.saml.assertions.Condition;
import com.fentelor.saml.assertions.Statement;

public interface ResponseVisitor {
	public void visitResponse(Response response);
	public void visitAssertion(Assertion assertion);
	
	public void visitAdvice(Advice advice);
	public void visitCondition(Condition condition);
	public void visitStatement(Statement statement);

}
