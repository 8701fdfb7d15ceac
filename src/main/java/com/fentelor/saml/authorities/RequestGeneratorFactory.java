/*
 * Supplies RequestGenerator instances; creating one may throw Exception.
 */
package com.fentelor.saml.authorities;

public interface RequestGeneratorFactory {
	public RequestGenerator newRequestGenerator() throws Exception;
}
