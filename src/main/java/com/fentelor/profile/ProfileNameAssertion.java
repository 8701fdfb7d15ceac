/*
 * Builds an S2ML NameAssertion for a subject principal and writes it into a DOM tree. The public
 * constructor turns an X.509 certificate's subject DN into the issuer URI and wraps one audience.
 * It passes null for both bounds of the validity interval. appendXMLEncodedForm adds ID and Date
 * (inherited from ProfileStamped), then Issuer, an optional Audiences element, ValidityInterval
 * and AuthData, in that order. It hands the subject's own encoding to ProfilePrincipal.
 * ProfileRequest calls this method while building its AzRequest.
 */
package com.fentelor.profile;

import com.fentelor.datatypes.TimeInterval;
import com.fentelor.datatypes.URIPrincipal;
import com.fentelor.resource.DOMOperations;

import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ProfileNameAssertion extends ProfileStamped {

	/**
	 * A single shared DOM helper used for creating elements, finding the owner document and
	 * formatting dates.
	 */
	private static final DOMOperations ops = DOMOperations.getInstance();
	
	private static final String ns = "http://ns.s2ml.org/s2ml";
	
	private URIPrincipal issuer;
	/**
	 * A raw Set whose members are cast to URIPrincipal when written; null means no Audiences
	 * element is emitted.
	 */
	private Set audiences;
	private TimeInterval validityInterval;
	private ProfilePrincipal subject;
	
	public ProfileNameAssertion(ProfilePrincipal subject, String audience, X509Certificate issuer) {
		// The issuer is "x509dn:" plus the URL-encoded subject DN, so characters such as spaces
		// and '=' can't break the URI; e.g. "CN=A B" becomes "x509dn:CN%3DA+B".
		this(
			new URIPrincipal("x509dn:" + URLEncoder.encode(issuer.getSubjectDN().getName())), 
			Collections.singleton(new URIPrincipal(audience)),
			new TimeInterval(null, null), 
			subject);
	}
	
	private ProfileNameAssertion(URIPrincipal issuer, Set audiences, TimeInterval validityInterval, ProfilePrincipal subject) {	
		this.issuer = issuer;
		if (audiences != null) {
			// Copying into a new HashSet detaches this assertion from later changes to the
			// caller's set and collapses entries that are equal.
			this.audiences = new HashSet(audiences);
		}
		this.validityInterval = validityInterval;
		this.subject = subject;
	}
	
	public Principal getIssuer() {
		return this.issuer;
	}
	
	public Principal getSubject() {
		return this.subject;
	}
	
	public TimeInterval getValidityInterval() {
		return this.validityInterval;
	}
	
	Element appendXMLEncodedForm(Node node) 
		throws NoSuchAlgorithmException, 
		SignatureException, 
		InvalidKeyException, 
		InvalidKeySpecException, 
		CertificateException 
	{

		// Text nodes must be created by the document that owns the tree they are appended to.
		Document doc = ops.document(node);
		
		Element na = ops.appendElementByExpandedName(node, ns, "s2", "NameAssertion");
			Element id = ops.appendElementByExpandedName(na, ns, "s2", "ID");
			// this.id and this.date come from the ProfileStamped constructor, so each assertion
			// gets its own ID and creation time.
			id.appendChild(doc.createTextNode(this.id));
			Element date = ops.appendElementByExpandedName(na, ns, "s2", "Date");
			date.appendChild(doc.createTextNode(ops.formatISODate(this.date)));
			Element issuer = ops.appendElementByExpandedName(na, ns, "s2", "Issuer");
			issuer.appendChild(doc.createTextNode(this.issuer.toString()));
			// All audiences go into one text node, separated by single spaces; e.g. {urn:a, urn:b}
			// gives "urn:a urn:b", in HashSet iteration order, which is not fixed.
			if (audiences != null) {
			    Iterator it = audiences.iterator();
			    StringBuffer sb = new StringBuffer();
				while (it.hasNext()) {
					// Any member that is not a URIPrincipal makes this cast throw
					// ClassCastException.
					URIPrincipal p = (URIPrincipal)it.next();
					if (sb.length() > 0) {
						sb.append(' ');
					}
					sb.append(p.toString());
				}
				Element aud = ops.appendElementByExpandedName(na, ns, "s2", "Audiences");
				aud.appendChild(doc.createTextNode(sb.toString()));
			}
			//ValidityInterval is always written; its bounds only when set
			Element validityInterval = ops.appendElementByExpandedName(na, ns, "s2", "ValidityInterval");
				// Long.MIN_VALUE is taken to mean no lower bound, so NotBefore is left out;
				// validityInterval must be non-null here.
				if (this.validityInterval.getNotBefore() != Long.MIN_VALUE) {
					Element notBefore = ops.appendElementByExpandedName(validityInterval, ns, "s2", "NotBefore");
					notBefore.appendChild(doc.createTextNode(ops.formatISODate(this.validityInterval.getNotBefore())));
				}
				// Long.MAX_VALUE likewise means no upper bound, and NotAfter is left out.
				if (this.validityInterval.getNotAfter() != Long.MAX_VALUE) {
					Element notAfter = ops.appendElementByExpandedName(validityInterval, ns, "s2", "NotAfter");
					notAfter.appendChild(doc.createTextNode(ops.formatISODate(this.validityInterval.getNotAfter())));
				}
			Element authData = ops.appendElementByExpandedName(na, ns, "s2", "AuthData");
				Element authType = ops.appendElementByExpandedName(authData, ns, "s2", "AuthType");
				// The AuthType text names the sibling element that carries the subject's encoding.
				authType.appendChild(doc.createTextNode("AuthContent"));
				Element authContent = ops.appendElementByExpandedName(authData, ns, "s2", "AuthContent");
				// The subject appends its own XML under AuthContent; a null subject throws
				// NullPointerException at this point.
				this.subject.appendXMLEncodedForm(authContent);
		
		return na;
	}
}
