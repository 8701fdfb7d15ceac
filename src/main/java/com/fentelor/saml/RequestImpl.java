/*
 * Adds the body of a SAML request to the shared header in BaseRequestImpl. The body is a query,
 * assertion artifacts or assertion ID references. The class also holds the signing keys exposed
 * through ToBeSigned. Each constructor first sends the header values to the superclass through
 * super, then assigns the body and key fields. All three body parts are stored as given, and any
 * of them may be null. getQuery returns an authentication, authorization-decision or attribute
 * query.
 */
package com.fentelor.saml;

import com.fentelor.datatypes.QName;
import com.fentelor.saml.assertions.Authenticity;
import com.fentelor.saml.assertions.IDReferenceType;
import com.fentelor.saml.assertions.IDType;
import com.fentelor.saml.protocol.Query;
import com.fentelor.saml.protocol.Request;
import com.fentelor.xmlsig.SigningKey;
import com.fentelor.xmlsig.VerifyingKey;

import java.util.Date;

/**
 * Implementation of the SAML requests supported by
 * implementors of the Request service as supported by
 * SAML Authority.
 */
class RequestImpl extends BaseRequestImpl implements Request, ToBeSigned {

	private Query query;
	/**
	 * Stored and returned by getAssertionArtifacts as the same array, with no copy.
	 */
	private String[] artifacts;
	/**
	 * Also shared by reference with the caller, in the same way as the artifacts.
	 */
	private IDReferenceType[] idRefs;
	private SigningKey signingKey;
	private VerifyingKey verifyingKey;

	/**
	 * Creates an immutable SAML request.
	 *
	 * @param majorVersion SAML major version
	 * @param minorVersion SAML minor version
	 * @param issueInstant IssueInstant element
	 * @param requestID    Attribute
	 * @param respondWith  Attribute, may be null
	 * @param query        Query of choice on attribute assertions/statements
	 * @param artifacts    SAML assertion artifacts
	 * @param idRefs       ID References of assertions
	 * @param authenticity Information on Signature element for this request
	 * @param signingKey   Signing key
	 * @param verifyingKey Verification key to signing key, may be null
	 */
	RequestImpl(
			int majorVersion,
			int minorVersion,
			Date issueInstant,
			IDType requestID,
			QName[] respondWith,
			Query query,
			String[] artifacts,
			IDReferenceType[] idRefs,
			Authenticity authenticity,
			SigningKey signingKey,
			VerifyingKey verifyingKey) {
		// The header goes to BaseRequestImpl first because Java requires the super call to come
		// first. The body fields are set afterwards.
		super(majorVersion, minorVersion, issueInstant, requestID, respondWith, authenticity);
		this.query = query;
		this.artifacts = artifacts;
		this.idRefs = idRefs;
		this.signingKey = signingKey;
		this.verifyingKey = verifyingKey;
	}

	/**
	 * Creates an immutable SAML request with a new RequestID and
	 * version 1.0, and the current date as the IssueInstant.
	 *
	 * @param respondWith  RespondWith element
	 * @param query        Attribute Query
	 * @param artifacts    SAML assertion artifacts
	 * @param idRefs       ID References of assertions
	 * @param authenticity Information on Signature element for this request
	 * @param signingKey   Signing key
	 * @param verifyingKey Verification key to signing key, may be null
	 */
	RequestImpl(QName[] respondWith,
	            Query query,
	            String[] artifacts,
	            IDReferenceType[] idRefs,
	            Authenticity authenticity,
	            SigningKey signingKey,
	            VerifyingKey verifyingKey) {
		// This super call supplies version 1.0, the current time and a freshly generated request
		// ID, so this constructor uses up one ID from IDGenerator.
		super(respondWith, authenticity);
		this.query = query;
		this.artifacts = artifacts;
		this.idRefs = idRefs;
		this.signingKey = signingKey;
		this.verifyingKey = verifyingKey;
	}


	public String[] getAssertionArtifacts() {
		return artifacts;
	}

	/**
	 * @return one of the types of SAML queries: {@link com.fentelor.saml.protocol.AuthNQuery},  {@link com.fentelor.saml.protocol.AuthZDecisionQuery},  {@link com.fentelor.saml.protocol.AttributeQuery}
	 */
	public Query getQuery() {
		return query;
	}

	public IDReferenceType[] getAssertionIDReferences() {
		return idRefs;
	}

	/**
	 * Tells whether another request is a higher version than this request
	 *
	 * @return true if the other request is a higher version than this request,
	 *         false if the versions are the same or the other request is a lesser version.
	 */
	public boolean isVersionHigher(Request otherRequest) {
		// Same ordering rule as for assertions. For example, with this at 1.0: another at 1.1
		// gives true, another at 2.0 gives true, and another at 1.0 gives false.
		return otherRequest.getMajorVersion() > getMajorVersion() ||
				(otherRequest.getMajorVersion() == getMajorVersion() &&
						otherRequest.getMinorVersion() > getMinorVersion());
	}


	/**
	 * Either key may be null. The values are handed out exactly as passed to the constructor.
	 */
	public SigningKey getSigningKey() {
		return signingKey;
	}

	public VerifyingKey getVerifyingKey() {
		return verifyingKey;
	}

}
