/*
 * An unchecked exception for SAML XML that cannot be parsed or does not match the schemas. It can
 * be caught as an IllegalArgumentException.
 */
package com.fentelor.saml;

/**
 * Thrown to indicate that a SAML XML parsing has failed because
 * XML that is illegal XML or is XML that is illegal because it
 * does not conform to the schemas.
 */
class IllegalXMLException extends IllegalArgumentException {

	/**
	 * Constructs an IllegalXMLException with the specified detail message.
	 *
	 * @param msg the detail message.
	 */
	IllegalXMLException(String msg) {
		super(msg);
	}

}
