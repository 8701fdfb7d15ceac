/*
 * Creates SAML 1.0 requests (a query, assertion ID references or assertion artifacts), writes
 * them as samlp:Request elements, signed when the generator has a signing key, and parses them
 * back, as a client and as an authority answering requests. The Signature goes after the
 * RespondWith elements, as the protocol schema orders it.
 */
package com.fentelor.saml;

import com.fentelor.datatypes.DateTime;
import com.fentelor.datatypes.QName;
import com.fentelor.saml.assertions.AttributeDesignator;
import com.fentelor.saml.assertions.Authenticity;
import com.fentelor.saml.assertions.Evidence;
import com.fentelor.saml.assertions.IDReferenceType;
import com.fentelor.saml.assertions.IDType;
import com.fentelor.saml.authorities.RequestGenerator;
import com.fentelor.saml.protocol.AttributeQuery;
import com.fentelor.saml.protocol.AuthNQuery;
import com.fentelor.saml.protocol.AuthZDecisionQuery;
import com.fentelor.saml.protocol.Query;
import com.fentelor.saml.protocol.Request;
import com.fentelor.xmlsig.SigningKey;
import com.fentelor.xmlsig.VerifyingKey;
import com.fentelor.xpath.XPath;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmltrustcenter.verifier.TrustVerifier;

/**
 * Builds Request objects from their parts or from parsed XML, and writes them back as
 * samlp:Request documents. Reading, writing and signing go through the static helpers of
 * XMLAssertionGenerator and an instance of it that this class owns.
 */
public class XMLRequestGenerator implements RequestGenerator {

	/**
	 * This inner generator has the same keys, trust verifier and flags as this one. It reads the
	 * root and signature of parsed requests, reads evidence assertions, writes evidence and ID
	 * references, and signs the finished document.
	 */
	private XMLAssertionGenerator assertions;
	/**
	 * The signing key and verifying key are handed only to requests built from parts; parsed
	 * requests get null for both.
	 */
	private SigningKey signingKey;
	private VerifyingKey verifyingKey;
	private Authenticity defaultAuthenticity;

	public XMLRequestGenerator(SigningKey signingKey, VerifyingKey verifyingKey, TrustVerifier trustVerifier,
	                           Authenticity defaultAuthenticity, boolean isTopSignatureVerified,
	                           boolean schemaValidation) {
		// All six arguments go to the inner generator, because parsing is done there. Only the two
		// keys and the default authenticity are also kept here, for building requests from parts.
		assertions = new XMLAssertionGenerator(signingKey, verifyingKey, trustVerifier, defaultAuthenticity,
				isTopSignatureVerified, schemaValidation);
		this.signingKey = signingKey;
		this.verifyingKey = verifyingKey;
		this.defaultAuthenticity = defaultAuthenticity;
	}

	public Request createRequest(Query value) {
		// A null respondWith means no RespondWith elements; requestToXML treats null as a count of
		// zero.
		return createRequest(null, value);
	}

	public Request createRequest(QName[] respondWith, Query value) {
		// Each overload that builds from parts sets exactly one of query, artifacts and ID
		// references and leaves the other two null; requestToXML checks them in that same order.
		return new RequestImpl(respondWith, value, null, null, defaultAuthenticity, signingKey, verifyingKey);
	}

	public Request createRequest(String[] assertionArtifacts) {
		return createRequest(null, assertionArtifacts);
	}

	public Request createRequest(QName[] respondWith, String[] assertionArtifacts) {
		return new RequestImpl(respondWith, null, assertionArtifacts, null, defaultAuthenticity, signingKey, verifyingKey);
	}

	public Request createRequest(IDReferenceType[] assertionIdReferences) {
		return createRequest(null, assertionIdReferences);
	}

	public Request createRequest(QName[] respondWith, IDReferenceType[] assertionIdReferences) {
		return new RequestImpl(respondWith, null, null, assertionIdReferences, defaultAuthenticity, signingKey,
				verifyingKey);
	}

	public Request createRequest(byte[] requestBytes) throws Exception {
		// The bytes, string and stream overloads all parse with the shared static parser and then
		// go through the Node overload.
		return createRequest(XMLAssertionGenerator.xml.parseXML(new ByteArrayInputStream(requestBytes)));
	}

	public Request createRequest(String requestData) throws Exception {
		return createRequest(XMLAssertionGenerator.xml.parseXML(new StringReader(requestData)));
	}

	public Request createRequest(InputStream inStream) throws Exception {
		return createRequest(XMLAssertionGenerator.xml.parseXML(inStream));
	}

	public Request createRequest(Node requestElement) throws Exception {
		// The signature is read from the root before any child is examined. The resulting
		// Authenticity is passed unchanged to the new request.
		Element e = assertions.readRoot(requestElement, XMLAssertionGenerator.SAMLP_NS, "Request");
		Authenticity authenticity = assertions.readSignature(e, true);
		List respondWith = new ArrayList();
		for (Element r = XMLAssertionGenerator.child(e, XMLAssertionGenerator.SAMLP_NS, "RespondWith"); r != null; r = XMLAssertionGenerator.next(r)) {
			// readQName resolves each RespondWith text with the RespondWith element as its
			// context.
			respondWith.add(XMLAssertionGenerator.readQName(r, XMLAssertionGenerator.ops.stringValueOfNode(r)));
		}
		Query query = null;
		Element q;
		// Only the first matching query kind is read, checked in this order: authentication,
		// attribute, authorization decision. If none is present, query stays null, and artifacts
		// and ID references are still read below either way.
		if ((q = XMLAssertionGenerator.child(e, XMLAssertionGenerator.SAMLP_NS, "AuthenticationQuery")) != null) {
			query = new AuthNQuery(XMLAssertionGenerator.readSubject(q), XMLAssertionGenerator.attr(q, "AuthenticationMethod"));
		} else if ((q = XMLAssertionGenerator.child(e, XMLAssertionGenerator.SAMLP_NS, "AttributeQuery")) != null) {
			List designators = new ArrayList();
			// The designators are looked for in the assertion namespace (SAML_NS), not the
			// protocol namespace used for the query element itself.
			for (Element d = XMLAssertionGenerator.child(q, XMLAssertionGenerator.SAML_NS, "AttributeDesignator"); d != null; d = XMLAssertionGenerator.next(d)) {
				designators.add(new AttributeDesignator(XMLAssertionGenerator.attr(d, "AttributeName"), XMLAssertionGenerator.attr(d, "AttributeNamespace")));
			}
			query = new AttributeQuery(XMLAssertionGenerator.readSubject(q),
					(AttributeDesignator[]) designators.toArray(new AttributeDesignator[designators.size()]),
					XMLAssertionGenerator.attr(q, "Resource"));
		} else if ((q = XMLAssertionGenerator.child(e, XMLAssertionGenerator.SAMLP_NS, "AuthorizationDecisionQuery")) != null) {
			// Evidence is optional. When it is absent the query gets null evidence; when present,
			// both its ID references and its embedded assertions are read.
			Element ev = XMLAssertionGenerator.child(q, XMLAssertionGenerator.SAML_NS, "Evidence");
			query = new AuthZDecisionQuery(XMLAssertionGenerator.readSubject(q), XMLAssertionGenerator.attr(q, "Resource"),
					XMLAssertionGenerator.readActions(q), ev == null ? null
					: new Evidence(XMLAssertionGenerator.readIDReferences(ev), assertions.readAssertions(ev)));
		}
		List artifacts = new ArrayList();
		for (Element a = XMLAssertionGenerator.child(e, XMLAssertionGenerator.SAMLP_NS, "AssertionArtifact"); a != null; a = XMLAssertionGenerator.next(a)) {
			// Artifact text is trimmed, so whitespace around the value in the XML is dropped.
			artifacts.add(XMLAssertionGenerator.ops.stringValueOfNode(a).trim());
		}
		// Versions and IssueInstant come from root attributes and ID references from direct
		// children of the root. The keys are null, so the parsed request does not carry this
		// generator's keys.
		return new RequestImpl(XMLAssertionGenerator.readInt(e, "MajorVersion"),
				XMLAssertionGenerator.readInt(e, "MinorVersion"), XMLAssertionGenerator.readDate(e, "IssueInstant"),
				new IDType(XMLAssertionGenerator.attr(e, "RequestID")), (QName[]) respondWith.toArray(new QName[respondWith.size()]), query,
				(String[]) artifacts.toArray(new String[artifacts.size()]), XMLAssertionGenerator.readIDReferences(e),
				authenticity, null, null);
	}

	public byte[] requestToByteArray(Request request) throws Exception {
		// Collects the bytes produced by requestToOutputStream, so the byte and stream forms give
		// identical output.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		requestToOutputStream(request, out);
		return out.toByteArray();
	}

	public String requestToString(Request request) throws Exception {
		StringWriter out = new StringWriter();
		XMLAssertionGenerator.xml.publish(requestToXML(request), out);
		return out.toString();
	}

	public void requestToOutputStream(Request request, OutputStream outStream) throws Exception {
		XMLAssertionGenerator.xml.publish(requestToXML(request), outStream);
	}

	/**
	 * Attributes are written first: RequestID, MajorVersion, MinorVersion, then IssueInstant in
	 * ISO date-time form. RespondWith elements follow, then the body, then the signature.
	 */
	public Document requestToXML(Request request) throws Exception {
		Document doc = XMLAssertionGenerator.xml.createDocument();
		Element e = XMLAssertionGenerator.element(doc, XMLAssertionGenerator.SAMLP_NS, "Request");
		XMLAssertionGenerator.attr(e, "RequestID", request.getRequestID().getValue());
		XMLAssertionGenerator.attr(e, "MajorVersion", String.valueOf(request.getMajorVersion()));
		XMLAssertionGenerator.attr(e, "MinorVersion", String.valueOf(request.getMinorVersion()));
		XMLAssertionGenerator.attr(e, "IssueInstant", DateTime.formatISODateTime(request.getIssueInstant()));
		QName[] respondWith = request.getRespondWith();
		int n = respondWith == null ? 0 : respondWith.length;
		for (int i = 0; i < n; i++) {
			Element r = XMLAssertionGenerator.element(e, XMLAssertionGenerator.SAMLP_NS, "RespondWith");
			// qname takes r as its context when it turns the QName into text.
			XMLAssertionGenerator.text(r, XMLAssertionGenerator.qname(r, respondWith[i]));
		}
		Query query = request.getQuery();
		IDReferenceType[] idRefs = request.getAssertionIDReferences();
		String[] artifacts = request.getAssertionArtifacts();
		// Only the body is written here. When a query is present, any ID references or artifacts
		// are not written. A query type other than the three known ones raises
		// IllegalArgumentException.
		if (query instanceof AuthNQuery) {
			Element q = XMLAssertionGenerator.element(e, XMLAssertionGenerator.SAMLP_NS, "AuthenticationQuery");
			XMLAssertionGenerator.attr(q, "AuthenticationMethod", ((AuthNQuery) query).getAuthenticationMethod());
			XMLAssertionGenerator.writeSubject(q, ((AuthNQuery) query).getSubject());
		} else if (query instanceof AttributeQuery) {
			AttributeQuery aq = (AttributeQuery) query;
			Element q = XMLAssertionGenerator.element(e, XMLAssertionGenerator.SAMLP_NS, "AttributeQuery");
			XMLAssertionGenerator.attr(q, "Resource", aq.getResource());
			XMLAssertionGenerator.writeSubject(q, aq.getSubject());
			AttributeDesignator[] designators = aq.getAttributeDesignators();
			for (int i = 0; designators != null && i < designators.length; i++) {
				Element d = XMLAssertionGenerator.element(q, XMLAssertionGenerator.SAML_NS, "AttributeDesignator");
				XMLAssertionGenerator.attr(d, "AttributeName", designators[i].getAttributeName());
				XMLAssertionGenerator.attr(d, "AttributeNamespace", designators[i].getAttributeNamespace());
			}
		} else if (query instanceof AuthZDecisionQuery) {
			AuthZDecisionQuery zq = (AuthZDecisionQuery) query;
			Element q = XMLAssertionGenerator.element(e, XMLAssertionGenerator.SAMLP_NS, "AuthorizationDecisionQuery");
			XMLAssertionGenerator.attr(q, "Resource", zq.getResource());
			XMLAssertionGenerator.writeSubject(q, zq.getSubject());
			XMLAssertionGenerator.writeActions(q, zq.getActions());
			assertions.writeEvidence(q, zq.getEvidence());
		} else if (query != null) {
			throw new IllegalArgumentException("unknown query: " + query);
		} else if (idRefs != null && idRefs.length > 0) {
			assertions.writeReferences(e, idRefs, null);
		} else {
			for (int i = 0; i < artifacts.length; i++) {
				XMLAssertionGenerator.text(XMLAssertionGenerator.element(e, XMLAssertionGenerator.SAMLP_NS, "AssertionArtifact"), artifacts[i]);
			}
		}
		// the Signature follows the RespondWith elements
		return assertions.sign(doc, request, request.getRequestID(), new XPath("/*/*[" + (n + 1) + "]"), true);
	}
}
