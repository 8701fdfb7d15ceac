/*
 * Holds the header values common to SAML responses: version, issue instant, response ID, the
 * optional InResponseTo reference, the optional Recipient and signature information. They are
 * exposed only through getters. The full constructor stores the values as given. The short one
 * defaults to version 1.0, the current time and a new response ID. ResponseImpl passes its header
 * values up through super and checks its status only after this constructor returns.
 */
package com.fentelor.saml;

import com.fentelor.saml.assertions.Authenticity;
import com.fentelor.saml.assertions.IDReferenceType;
import com.fentelor.saml.assertions.IDType;
import com.fentelor.saml.authorities.IDGenerator;
import com.fentelor.saml.protocol.BaseResponse;

import java.util.Date;

/**
 * Base implementation shared between all SAML responses.
 * Provides attributes and methods shared between all SAML responses.
 */
class BaseResponseImpl implements BaseResponse {

	private int majorVersion;
	private int minorVersion;
	private Date issueInstant;
	private IDType responseID;
	/**
	 * May be null. When present, it carries the request ID this response answers.
	 */
	private IDReferenceType inResponseTo;
	/**
	 * May be null, meaning no Recipient attribute.
	 */
	private String recipient;
	private Authenticity authenticity;


	/**
	 * Creates a new BaseResponse
	 *
	 * @param majorVersion SAML major version
	 * @param minorVersion SAML minor version
	 * @param issueInstant IssueInstant
	 * @param responseID   ResponseID
	 * @param inResponseTo InResponseTo, may be NULL
	 * @param recipient    Recipient attribute, may be NULL
	 * @param authenticity Information on Signature element for this response
	 */
	BaseResponseImpl(
			int majorVersion,
			int minorVersion,
			Date issueInstant,
			IDType responseID,
			IDReferenceType inResponseTo,
			String recipient,
			Authenticity authenticity) {
		// Nothing is validated here, so subclasses must do their own checks after super returns.
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		this.issueInstant = issueInstant;
		this.responseID = responseID;
		this.inResponseTo = inResponseTo;
		this.recipient = recipient;
		this.authenticity = authenticity;
	}


	/**
	 * Creates a new BaseResponse, with the current Date, version as 1.0,
	 * and generates an IDType value for the ResponseID.
	 *
	 * @param inResponseTo InResponseTo, may be NULL
	 * @param recipient    Recipient attribute, may be NULL
	 * @param authenticity Information on Signature element for this response
	 */
	BaseResponseImpl(IDReferenceType inResponseTo,
	                 String recipient,
	                 Authenticity authenticity) {
		// The defaults are assigned directly rather than by delegating to the full constructor, so
		// a new field needs an assignment in both places.
		this.majorVersion = 1;
		this.minorVersion = 0;
		this.issueInstant = new Date();
		// Response IDs come from their own generator method, separate from request and assertion
		// IDs.
		this.responseID = IDGenerator.getInstance().getNewResponseID();
		this.inResponseTo = inResponseTo;
		this.recipient = recipient;
		this.authenticity = authenticity;
	}

	public IDType getResponseID() {
		return responseID;
	}

	public IDReferenceType getInResponseTo() {
		return inResponseTo;
	}


	public int getMajorVersion() {
		return majorVersion;
	}


	public int getMinorVersion() {
		return minorVersion;
	}

	public Date getIssueInstant() {
		return issueInstant;
	}

	public String getRecipient() {
		return recipient;
	}

	public String getSAMLVersion() {
		// Uses the same formatter as requests and assertions, giving "major.minor".
		return XMLAssertionGenerator.formatSAMLVersion(majorVersion, minorVersion);
	}

	public Authenticity getAuthenticity() {
		return authenticity;
	}

}
