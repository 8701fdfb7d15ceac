package com.fentelor.saml.assertions;

import java.util.Date;

/**
 * The Assertion interface abstractly represents a SAML Assertion element.
 * <p>
 *
 * Use the {@link com.fentelor.saml.authorities.AssertionGenerator} factory
 * interface to create instances of this class.
 */
public interface Assertion {

	public IDType getAssertionID();

	public int getMajorVersion();

	public int getMinorVersion();

	public Date getIssueInstant();

	public String getSAMLVersion();

	public String getVersion();

	public boolean isVersionHigher(Assertion otherAssertion);

	public String getIssuer();

	public Advice getAdvice();

	public Conditions getConditions();

	public Statement[] getStatements();

	public Authenticity getAuthenticity();
}
