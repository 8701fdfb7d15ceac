/*
 * Builds a new XMLAssertionGenerator on each call, using the current values of the security
 * settings inherited from XMLSecurityParameters.
 */
package com.fentelor.saml;

import com.fentelor.saml.authorities.AssertionGenerator;
import com.fentelor.saml.authorities.AssertionGeneratorFactory;

public class XMLAssertionGeneratorFactory
		extends XMLSecurityParameters
		implements AssertionGeneratorFactory {

	public AssertionGenerator newAssertionGenerator() throws Exception {
		return new XMLAssertionGenerator(signingKey, verifyingKey,
				trustVerifier, defaultAuthenticity, isTopSignatureVerified,
				schemaValidation);
	}

}
