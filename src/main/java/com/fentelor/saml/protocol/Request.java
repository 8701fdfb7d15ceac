package com.fentelor.saml.protocol;

import com.fentelor.saml.assertions.IDReferenceType;

/**
 * The Request interface abstractly represents a SAML Request protocol
 * message.
 * <p>
 * 
 * Use the {@link com.fentelor.saml.authorities.RequestGenerator} factory
 * interface to create instances of this class.
 */
public interface Request extends BaseRequest {
	
	
	/**
	 * Get an array of Assertion Artifacts for the {@link Request Request}
	 * element.
	 * 
	 * @return An array of String objects
	 */
	public String[] getAssertionArtifacts();

	
	/**
	 * Get the Query object for the Request element
	 */
	public Query getQuery();


	/**
	 * Get an array of {@link IDReferenceType IDReferenceType} objects for the
	 * {@link Request Request} element.
	 * 
	 * @return An array of IDReferenceType objects
	 */
	public IDReferenceType[] getAssertionIDReferences();


	public boolean isVersionHigher(Request otherRequest);

}
