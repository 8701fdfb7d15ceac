/*
 * Supplies AssertionGenerator instances; creating one may throw Exception.
 */
package com.fentelor.saml.authorities;

public interface AssertionGeneratorFactory {
	public AssertionGenerator newAssertionGenerator() throws Exception;
}
