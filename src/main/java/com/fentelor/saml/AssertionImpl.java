/*
 * Holds the parts of one SAML assertion and returns them through getters. The values are set once
 * in a constructor, and the class has no setters. The three constructors chain from the shortest
 * to the full one. The shortest stamps the current time and takes a new assertion ID from the
 * IDGenerator singleton. The middle one fixes the version at 1.0. The full one stores every
 * argument. Implementing ToBeSigned exposes the signing key and the optional verifying key, so
 * that code handling ToBeSigned objects can find the keys that belong with this assertion's
 * Signature element.
 */
package com.fentelor.saml;

import com.fentelor.saml.assertions.Advice;
import com.fentelor.saml.assertions.Assertion;
import com.fentelor.saml.assertions.Authenticity;
import com.fentelor.saml.assertions.Conditions;
import com.fentelor.saml.assertions.IDType;
import com.fentelor.saml.assertions.Statement;
import com.fentelor.saml.authorities.IDGenerator;
import com.fentelor.xmlsig.SigningKey;
import com.fentelor.xmlsig.VerifyingKey;

import java.util.Date;

class AssertionImpl implements Assertion, ToBeSigned {

	/**
	 * isVersionHigher compares these two numbers as a pair, and getSAMLVersion and getVersion
	 * format them as a pair.
	 */
	private int majorVersion;
	private int minorVersion;
	/**
	 * The Date is kept by reference, so if a caller later changes the Date it passed in,
	 * getIssueInstant returns the changed value.
	 */
	private Date issueInstant;
	private IDType assertionID;
	private String issuer;
	private Advice advice;
	private Conditions conditions;
	/**
	 * The array may be null, and it is stored and returned as the same array without a copy, so a
	 * change to its elements made by the caller or by a reader shows up on both sides.
	 */
	private Statement[] statements;
	private Authenticity authenticity;
	/**
	 * This key is only held and handed out through the ToBeSigned getters; this class never uses
	 * it itself.
	 */
	private SigningKey signingKey;
	private VerifyingKey verifyingKey;


	/**
	 * Creates a new Assertion that will be signed using
	 * specified signing key when serialized.
	 *
	 * @param majorVersion     SAML major version
	 * @param minorVersion     SAML minor version
	 * @param issueInstant     IssueInstant of element
	 * @param assertionID      AssertionID attribute of element
	 * @param issuer           Issuer attribute of element
	 * @param advice           Advice sub-element (may be null)
	 * @param conditions       Conditions sub-element (may be null)
	 * @param statements       Sub-elements (may be null), array may
	 *                         not contain AuthnStatements when a subjectID
	 *                         is used as Subject in other statements
	 * @param authenticity     Information on Signature element for this assertion
	 * @param signingKey       Signing key
	 * @param verifyingKey     Verification key to sign assertions, corresponding
	 *                         to signingKey - may be null
	 */
	AssertionImpl(int majorVersion,
	              int minorVersion,
	              Date issueInstant,
	              IDType assertionID,
	              String issuer,
	              Advice advice,
	              Conditions conditions,
	              final Statement[] statements,
	              Authenticity authenticity,
	              SigningKey signingKey,
	              VerifyingKey verifyingKey) {

		// No argument is checked here: a null issuer, ID, date or key is stored as given.
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		this.issueInstant = issueInstant;
		this.assertionID = assertionID;
		this.issuer = issuer;
		this.advice = advice;
		this.conditions = conditions;
		this.statements = statements;
		this.authenticity = authenticity;
		this.signingKey = signingKey;
		this.verifyingKey = verifyingKey;
	}


	/**
	 * Creates a new Assertion that will be signed using
	 * specified signing key when serialized. The Version
	 * is assumed to be 1.0.
	 *
	 * @param issueInstant     IssueInstant of element
	 * @param assertionID      AssertionID attribute of element
	 * @param issuer           Issuer attribute of element
	 * @param advice           Advice sub-element (may be null)
	 * @param conditions       Conditions sub-element (may be null)
	 * @param statements       Sub-elements (may be null), array may
	 *                         not contain AuthnStatements when a subjectID
	 *                         is used as Subject in other statements
	 * @param authenticity     Information on Signature element for this assertion
	 * @param signingKey       Signing key
	 * @param verifyingKey     Verification key to sign assertions, corresponding to signingKey - may be null
	 */
	AssertionImpl(Date issueInstant,
	              IDType assertionID,
	              String issuer,
	              Advice advice,
	              Conditions conditions,
	              Statement[] statements,
	              Authenticity authenticity,
	              SigningKey signingKey,
	              VerifyingKey verifyingKey) {

		// Supplies major 1 and minor 0, then hands every other argument through unchanged to the
		// full constructor.
		this(1, 0, issueInstant, assertionID, issuer, advice, conditions, statements, authenticity, signingKey, verifyingKey);
	}

	/**
	 * Creates a new Assertion that will be signed using
	 * specified signing key when serialized. The Version
	 * is assumed to be 1.0, the IssueInstant is the current time
	 * and the assertionID is obtained from the IDGenerator.
	 *
	 * @param issuer           Issuer attribute of element
	 * @param advice           Advice sub-element (may be null)
	 * @param conditions       Conditions sub-element (may be null)
	 * @param statements       Sub-elements (may be null), array may
	 *                         not contain AuthnStatements when a subjectID
	 *                         is used as Subject in other statements
	 * @param authenticity     Information on Signature element for this assertion
	 * @param signingKey       Signing key
	 * @param verifyingKey     Verification key to sign assertions, corresponding to signingKey - may be null
	 */
	AssertionImpl(
			String issuer,
			Advice advice,
			Conditions conditions,
			Statement[] statements,
			Authenticity authenticity,
			SigningKey signingKey,
			VerifyingKey verifyingKey) {

		// Every call to this constructor uses up one fresh ID from the shared IDGenerator instance
		// and reads the clock once. It then reaches the full constructor through the 1.0
		// constructor above.
		this(new Date(), IDGenerator.getInstance().getNewAssertionID(), issuer, advice, conditions, statements, authenticity, signingKey, verifyingKey);
	}


	/**
	 * Access the <code>SAML AssertionID</code> attribute for this element. AssertionID
	 * must begin with non digit and MUST be unique within the scope
	 * in which the assertion is used. A Common usage is within an
	 * <code>InResponseTo</code> attribute.
	 *
	 * @return the assertion ID
	 */
	public IDType getAssertionID() {
		return assertionID;
	}

	/**
	 * @return the major version number
	 */
	public int getMajorVersion() {
		return majorVersion;
	}

	/**
	 * @return the minor version number
	 */
	public int getMinorVersion() {
		return minorVersion;
	}

	/**
	 * Access the <code>SAML IssueInstant</code>	attribute for this element.
	 *
	 * @return The IssueInstant attribute.
	 */
	public Date getIssueInstant() {
		return issueInstant;
	}

	/**
	 * @return the version in the format "major.minor"
	 */
	public String getSAMLVersion() {
		// Formatting goes through the same XMLAssertionGenerator helper that requests and
		// responses use, so version strings look the same on all three.
		return XMLAssertionGenerator.formatSAMLVersion(majorVersion, minorVersion);
	}

	/**
	 * Tells whether another assertion is a higher version than this assertion
	 *
	 * @return true if the other assertion is a higher version than this assertion,
	 *         false if the versions are the same or the other assertion is a lesser version.
	 */
	public boolean isVersionHigher(Assertion otherAssertion) {
		// The major number decides first, and the minor number counts only on a major tie. For
		// example, with this at 1.1: another at 2.0 gives true, another at 1.2 gives true, and
		// another at 1.1 or 1.0 gives false.
		return otherAssertion.getMajorVersion() > getMajorVersion() ||
				(otherAssertion.getMajorVersion() == getMajorVersion() &&
						otherAssertion.getMinorVersion() > getMinorVersion());
	}

	/**
	 * Same as <code>getSAMLVersion</code>.
	 *
	 * @return the version in the format "major.minor"
	 */
	public String getVersion() {
		// Calls the same formatter with the same fields as getSAMLVersion, so the two methods
		// always return equal strings.
		return XMLAssertionGenerator.formatSAMLVersion(majorVersion, minorVersion);
	}


	/**
	 * Identifies the issuer of this SAML Assertion.
	 *
	 * @return the issuer id
	 */
	public String getIssuer() {
		return issuer;
	}


	/**
	 * @return the Advice element on this assertion
	 */
	public Advice getAdvice() {
		return advice;
	}

	/**
	 * @return the Conditions element on this assertion
	 */
	public Conditions getConditions() {
		return conditions;
	}

	/**
	 * @return the Statement elements on this assertion
	 */
	public Statement[] getStatements() {
		// Returns the stored array itself, which may be null, so callers should check for null
		// before they iterate.
		return statements;
	}

	/**
	 * @return the Signature information on this assertion
	 */
	public Authenticity getAuthenticity() {
		return authenticity;
	}

	/**
	 * @return Signing key, may be null
	 */
	public SigningKey getSigningKey() {
		// Together with getVerifyingKey, this satisfies ToBeSigned. Either key may be null.
		return signingKey;
	}

	/**
	 * @return Verification key, may be null
	 */
	public VerifyingKey getVerifyingKey() {
		return verifyingKey;
	}


}
