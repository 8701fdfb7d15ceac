package com.fentelor.saml.authorities;

import com.fentelor.saml.assertions.Assertion;
import com.fentelor.saml.assertions.IDReferenceType;
import com.fentelor.saml.protocol.Query;

public interface AssertionProvider {
	/**
	 * Find assertions that match a query
	 * 
	 * @param q
	 *            A SAML Query object
	 * @return Assertion[] An array of assertions
	 */
	public Assertion[] provideAssertion(Query q) throws Exception;
	/**
	 * Find assertions based on an array of IDReferenceTypes
	 * 
	 * @param ids
	 *            An array of assertion ID references
	 * @return Assertion[] An array of assertions
	 */
	public Assertion[] provideAssertion(IDReferenceType[] ids) throws Exception;
	/**
	 * Find assertions based on an array of assertion artifacts
	 * 
	 * @param assertionArtifacts
	 *            An array of assertion artifacts
	 * @return Assertion[] An array of assertions
	 */
	public Assertion[] provideAssertion(String[] assertionArtifacts) throws Exception;
}
