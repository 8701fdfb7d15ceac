package com.fentelor.saml.protocol;

import com.fentelor.saml.assertions.Assertion;

/**
 * The Response interface abstractly represents a SAML Response protocol
 * message.
 * <p>
 * 
 * Use the {@link com.fentelor.saml.authorities.ResponseGenerator} factory
 * interface to create instances of this class.
 */
public interface Response extends BaseResponse {
	
	
	/**
	 * Get a {@link com.fentelor.saml.protocol.Status Status} object for the
	 * {@link Response Response} element.
	 * 
	 * @return A {@link Status Status} object
	 */
	public Status getStatus();

	
	/**
	 * Gets an array of {@link Assertion Assertion} objects for the {@link
	 * Response Response} element.
	 * @return An array of {@link com.fentelor.saml.assertions.Assertion Assertion} objects
	 */
	public Assertion[] getAssertions();


	public boolean isVersionHigher(Response otherResponse);

}
