/*
 * Adds a Status and a set of assertions to the response header in BaseResponseImpl, and holds the
 * keys exposed through ToBeSigned. Both constructors assign every field and then call
 * checkStatusCode. That check throws IllegalArgumentException unless the top-level status code is
 * Success, VersionMismatch, Requester or Responder. Because the fields are private, have no
 * setters, and are checked in every constructor, no ResponseImpl object exists with any other
 * top-level code.
 */
package com.fentelor.saml;

import com.fentelor.datatypes.QName;
import com.fentelor.saml.assertions.Assertion;
import com.fentelor.saml.assertions.Authenticity;
import com.fentelor.saml.assertions.IDReferenceType;
import com.fentelor.saml.assertions.IDType;
import com.fentelor.saml.protocol.Response;
import com.fentelor.saml.protocol.Status;
import com.fentelor.saml.protocol.StatusCode;
import com.fentelor.xmlsig.SigningKey;
import com.fentelor.xmlsig.VerifyingKey;

import java.util.Date;

/**
 * Implementation of a SAML response carrying a status and assertions.
 */
class ResponseImpl extends BaseResponseImpl implements Response, ToBeSigned {

	private Status status;
	/**
	 * May be null. The array is stored and returned without a copy.
	 */
	private Assertion[] assertions;
	private SigningKey signingKey;
	private VerifyingKey verifyingKey;


	/**
	 * Creates a new Response
	 *
	 * @param majorVersion SAML major version
	 * @param minorVersion SAML minor version
	 * @param issueInstant IssueInstant
	 * @param responseID   ResponseID
	 * @param inResponseTo InResponseTo, may be NULL
	 * @param recipient    Recipient attribute, may be NULL
	 * @param status       Status of response
	 * @param assertions   Array of assertions, may be NULL
	 * @param authenticity Information on Signature element for this response
	 * @param signingKey   Signing key
	 * @param verifyingKey Verification key to signing key, may be null
	 */
	ResponseImpl(
			int majorVersion,
			int minorVersion,
			Date issueInstant,
			IDType responseID,
			IDReferenceType inResponseTo,
			String recipient,
			Status status,
			Assertion[] assertions,
			Authenticity authenticity,
			SigningKey signingKey,
			VerifyingKey verifyingKey) {
		// The header goes to BaseResponseImpl first, and only then are the status and assertion
		// fields set.
		super(majorVersion, minorVersion, issueInstant, responseID, inResponseTo, recipient, authenticity);
		this.status = status;
		this.assertions = assertions;
		this.signingKey = signingKey;
		this.verifyingKey = verifyingKey;

		// The check must come after the status assignment, because it reads this.status. Calling
		// it earlier would find the field still null.
		checkStatusCode();
	}


	/**
	 * Creates a new Response, with the current Date, version as 1.0,
	 * and generates an IDType value for the ResponseID.
	 *
	 * @param inResponseTo InResponseTo, may be NULL
	 * @param recipient    Recipient attribute, may be NULL
	 * @param status       Status of response
	 * @param assertions   Array of assertions, may be NULL
	 * @param authenticity Information on Signature element for this response
	 * @param signingKey   Signing key
	 * @param verifyingKey Verification key to signing key, may be null
	 */
	ResponseImpl(IDReferenceType inResponseTo,
	             String recipient,
	             Status status,
	             Assertion[] assertions,
	             Authenticity authenticity,
	             SigningKey signingKey,
	             VerifyingKey verifyingKey) {
		// The superclass supplies version 1.0, the current time and a new response ID.
		super(inResponseTo, recipient, authenticity);

		this.status = status;
		this.assertions = assertions;
		this.signingKey = signingKey;
		this.verifyingKey = verifyingKey;

		// The same validation as in the full constructor, so both construction paths enforce the
		// rule.
		checkStatusCode();
	}

	private void checkStatusCode() {
		// only the four top level status codes are allowed
		final QName val = status.getStatusCode().getValue();
		// The code passes if it equals any one of the four top-level constants. Any other QName
		// causes the exception below.
		if (!val.equals(StatusCode.Success.getValue()) &&
				!val.equals(StatusCode.VersionMismatch.getValue()) &&
				!val.equals(StatusCode.Requester.getValue()) &&
				!val.equals(StatusCode.Responder.getValue())) {
			// Thrown from inside the constructor, so the caller never receives the partly built
			// object.
			throw new IllegalArgumentException("Top level status must be Success, VersionMismatch, Requester, or Responder");
		}
	}


	/**
	 * Gets the status of the request
	 *
	 * @return The status of the request
	 */
	public Status getStatus() {
		return status;
	}

	/**
	 * Gets the assertions contained in the Response.
	 *
	 * @return The assertions in the Response.
	 */
	public Assertion[] getAssertions() {
		return assertions;
	}

	/**
	 * Tells whether another response is a higher version than this response
	 *
	 * @return true if the other response is a higher version than this response,
	 *         false if the versions are the same or the other response is a lesser version.
	 */
	public boolean isVersionHigher(Response otherResponse) {
		// The major number decides first, and the minor number breaks a tie. For example, with
		// this at 1.0: another at 1.1 gives true, and another at 0.9 gives false.
		return otherResponse.getMajorVersion() > getMajorVersion() ||
				(otherResponse.getMajorVersion() == getMajorVersion() &&
						otherResponse.getMinorVersion() > getMinorVersion());
	}

	public SigningKey getSigningKey() {
		return signingKey;
	}

	public VerifyingKey getVerifyingKey() {
		return verifyingKey;
	}

}
