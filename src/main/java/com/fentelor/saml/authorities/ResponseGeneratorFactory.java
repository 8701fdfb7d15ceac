/*
 * Supplies ResponseGenerator instances; creating one may throw Exception.
 */
package com.fentelor.saml.authorities;

public interface ResponseGeneratorFactory {
 public ResponseGenerator newResponseGenerator() throws Exception;
}
