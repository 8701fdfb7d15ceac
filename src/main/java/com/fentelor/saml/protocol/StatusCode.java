/*
 * Represents a status code value as a QName that may wrap a nested status code. It also provides
 * shared constants for the standard codes, in the SAML 1.0 protocol namespace under the samlp
 * prefix.
 */
package com.fentelor.saml.protocol;

import com.fentelor.datatypes.QName;

public class StatusCode {
	private static final String PROTOCOL_PREFIX = "samlp";
	private static final String PROTOCOL_NAMESPACE = "urn:oasis:names:tc:SAML:1.0:protocol";
	
	/**
	 * A package-private helper for the constants. For example, newStatusCode("Success") builds a
	 * QName from the protocol namespace, the samlp prefix and "Success", and the resulting code
	 * has no nested code.
	 */
	static StatusCode newStatusCode(String val) {
		return new StatusCode(new QName(PROTOCOL_NAMESPACE,PROTOCOL_PREFIX,val));
	}
	
	/**
	 * These constants run in declaration order when the class is initialized. The two String
	 * fields above are compile-time constants, so they are already set by the time these run.
	 */
	public static final StatusCode Success = newStatusCode("Success");
	public static final StatusCode VersionMismatch = newStatusCode("VersionMismatch");
	public static final StatusCode Requester = newStatusCode("Requester");
	public static final StatusCode Responder = newStatusCode("Responder");
	public static final StatusCode RequestVersionTooHigh = newStatusCode("RequestVersionTooHigh");
	public static final StatusCode RequestVersionTooLow = newStatusCode("RequestVersionTooLow");
	public static final StatusCode RequestVersionDeprecated = newStatusCode("RequestVersionDeprecated");
	public static final StatusCode TooManyResponses = newStatusCode("TooManyResponses");
	public static final StatusCode RequestDenied = newStatusCode("RequestDenied");
	public static final StatusCode ResourceNotRecognized = newStatusCode("ResourceNotRecognized");
 	
	private QName statusCodeValue;
    /**
     * Stays null unless the two-argument constructor is used; passing an existing code here builds
     * a chain of codes.
     */
    private StatusCode nestedStatusCode;
    public StatusCode(QName value) {
		statusCodeValue = value;
	}
    public StatusCode(QName value, StatusCode nsc) {
		statusCodeValue = value;
		nestedStatusCode = nsc;
	}
	public QName getValue() {
		return statusCodeValue;
	}
	public StatusCode getNestedStatusCode() {
		return nestedStatusCode;
	}
}
