/*
 * Holds the header values common to SAML requests: version, issue instant, request ID, RespondWith
 * names and signature information. They are exposed only through getters. One constructor takes
 * every value. The other defaults to version 1.0, the current time and a newly generated request
 * ID. RequestImpl extends this class and passes its header values up through super before it sets
 * its own body fields.
 */
package com.fentelor.saml;

import com.fentelor.datatypes.QName;
import com.fentelor.saml.assertions.Authenticity;
import com.fentelor.saml.assertions.IDType;
import com.fentelor.saml.authorities.IDGenerator;
import com.fentelor.saml.protocol.BaseRequest;

import java.util.Date;

/**
 * Base implementation shared between all SAML requests.
 * Provides attributes and methods shared between all SAML requests.
 */
class BaseRequestImpl implements BaseRequest {


	private int majorVersion;
	private int minorVersion;
	private Date issueInstant;
	private IDType requestID;
	/**
	 * May be null. The array is stored and returned without a copy.
	 */
	private QName[] respondWith;
	private Authenticity authenticity;

	/**
	 * Creates a new BaseRequest
	 *
	 * @param majorVersion SAML major version
	 * @param minorVersion SAML minor version
	 * @param issueInstant IssueInstant attribute
	 * @param requestID    RequestID attribute
	 * @param respondWith  RespondWith elements, may be null
	 * @param authenticity Information on Signature element for this request
	 */
	BaseRequestImpl(int majorVersion,
	                int minorVersion,
	                Date issueInstant,
	                IDType requestID,
	                QName[] respondWith,
	                Authenticity authenticity) {
		// Values are stored without validation, so null dates or IDs are accepted.
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		this.issueInstant = issueInstant;
		this.requestID = requestID;
		this.respondWith = respondWith;
		this.authenticity = authenticity;
	}


	/**
	 * Creates a new BaseRequest, with the current Date, version as 1.0,
	 * and generates an IDType value for the RequestID.
	 *
	 * @param respondWith  RespondWith elements, may be null
	 * @param authenticity Information on Signature element for this request
	 */
	BaseRequestImpl(QName[] respondWith, Authenticity authenticity) {
		// This constructor sets the defaults itself instead of chaining to the full constructor,
		// so any new field must be assigned in both constructors.
		this.majorVersion = 1;
		this.minorVersion = 0;
		this.issueInstant = new Date();
		// Request IDs come from getNewRequestID, which is a different IDGenerator method from
		// those used for assertion and response IDs.
		this.requestID = IDGenerator.getInstance().getNewRequestID();
		this.respondWith = respondWith;
		this.authenticity = authenticity;
	}

	public IDType getRequestID() {
		return requestID;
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

	public QName[] getRespondWith() {
		return respondWith;
	}

	public String getSAMLVersion() {
		// Uses the shared formatter, so the version string here matches the one assertions and
		// responses produce for the same numbers.
		return XMLAssertionGenerator.formatSAMLVersion(majorVersion, minorVersion);
	}

	public Authenticity getAuthenticity() {
		return authenticity;
	}

}
