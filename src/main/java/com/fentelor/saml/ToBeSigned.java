package com.fentelor.saml;

import com.fentelor.xmlsig.SigningKey;
import com.fentelor.xmlsig.VerifyingKey;

/**
 * A SAML interface implemented by SAML objects
 * that identifies these objects as ones
 * that need Signature element generated/verified
 */
interface ToBeSigned {

	/**
	 * @return Signing key, may be null
	 */
	SigningKey getSigningKey();

	/**
	 * @return Verification key to signing key, may be null
	 */
	VerifyingKey getVerifyingKey();

}
