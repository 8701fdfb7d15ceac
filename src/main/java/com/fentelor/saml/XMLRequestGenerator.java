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

import static com.fentelor.saml.XMLAssertionGenerator.SAMLP_NS;
import static com.fentelor.saml.XMLAssertionGenerator.SAML_NS;
import static com.fentelor.saml.XMLAssertionGenerator.attr;
import static com.fentelor.saml.XMLAssertionGenerator.child;
import static com.fentelor.saml.XMLAssertionGenerator.element;
import static com.fentelor.saml.XMLAssertionGenerator.next;
import static com.fentelor.saml.XMLAssertionGenerator.ops;
import static com.fentelor.saml.XMLAssertionGenerator.text;
import static com.fentelor.saml.XMLAssertionGenerator.xml;

public class XMLRequestGenerator implements RequestGenerator {

	private XMLAssertionGenerator assertions;
	private SigningKey signingKey;
	private VerifyingKey verifyingKey;
	private Authenticity defaultAuthenticity;

	public XMLRequestGenerator(SigningKey signingKey, VerifyingKey verifyingKey, TrustVerifier trustVerifier,
	                           Authenticity defaultAuthenticity, boolean isTopSignatureVerified,
	                           boolean schemaValidation) {
		assertions = new XMLAssertionGenerator(signingKey, verifyingKey, trustVerifier, defaultAuthenticity,
				isTopSignatureVerified, schemaValidation);
		this.signingKey = signingKey;
		this.verifyingKey = verifyingKey;
		this.defaultAuthenticity = defaultAuthenticity;
	}

	public Request createRequest(Query value) {
		return createRequest(null, value);
	}

	public Request createRequest(QName[] respondWith, Query value) {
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
		return createRequest(xml.parseXML(new ByteArrayInputStream(requestBytes)));
	}

	public Request createRequest(String requestData) throws Exception {
		return createRequest(xml.parseXML(new StringReader(requestData)));
	}

	public Request createRequest(InputStream inStream) throws Exception {
		return createRequest(xml.parseXML(inStream));
	}

	public Request createRequest(Node requestElement) throws Exception {
		Element e = assertions.readRoot(requestElement, SAMLP_NS, "Request");
		Authenticity authenticity = assertions.readSignature(e, true);
		List respondWith = new ArrayList();
		for (Element r = child(e, SAMLP_NS, "RespondWith"); r != null; r = next(r)) {
			respondWith.add(XMLAssertionGenerator.readQName(r, ops.stringValueOfNode(r)));
		}
		Query query = null;
		Element q;
		if ((q = child(e, SAMLP_NS, "AuthenticationQuery")) != null) {
			query = new AuthNQuery(XMLAssertionGenerator.readSubject(q), attr(q, "AuthenticationMethod"));
		} else if ((q = child(e, SAMLP_NS, "AttributeQuery")) != null) {
			List designators = new ArrayList();
			for (Element d = child(q, SAML_NS, "AttributeDesignator"); d != null; d = next(d)) {
				designators.add(new AttributeDesignator(attr(d, "AttributeName"), attr(d, "AttributeNamespace")));
			}
			query = new AttributeQuery(XMLAssertionGenerator.readSubject(q),
					(AttributeDesignator[]) designators.toArray(new AttributeDesignator[designators.size()]),
					attr(q, "Resource"));
		} else if ((q = child(e, SAMLP_NS, "AuthorizationDecisionQuery")) != null) {
			Element ev = child(q, SAML_NS, "Evidence");
			query = new AuthZDecisionQuery(XMLAssertionGenerator.readSubject(q), attr(q, "Resource"),
					XMLAssertionGenerator.readActions(q), ev == null ? null
					: new Evidence(XMLAssertionGenerator.readIDReferences(ev), assertions.readAssertions(ev)));
		}
		List artifacts = new ArrayList();
		for (Element a = child(e, SAMLP_NS, "AssertionArtifact"); a != null; a = next(a)) {
			artifacts.add(ops.stringValueOfNode(a).trim());
		}
		return new RequestImpl(XMLAssertionGenerator.readInt(e, "MajorVersion"),
				XMLAssertionGenerator.readInt(e, "MinorVersion"), XMLAssertionGenerator.readDate(e, "IssueInstant"),
				new IDType(attr(e, "RequestID")), (QName[]) respondWith.toArray(new QName[respondWith.size()]), query,
				(String[]) artifacts.toArray(new String[artifacts.size()]), XMLAssertionGenerator.readIDReferences(e),
				authenticity, null, null);
	}

	public byte[] requestToByteArray(Request request) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		requestToOutputStream(request, out);
		return out.toByteArray();
	}

	public String requestToString(Request request) throws Exception {
		StringWriter out = new StringWriter();
		xml.publish(requestToXML(request), out);
		return out.toString();
	}

	public void requestToOutputStream(Request request, OutputStream outStream) throws Exception {
		xml.publish(requestToXML(request), outStream);
	}

	public Document requestToXML(Request request) throws Exception {
		Document doc = xml.createDocument();
		Element e = element(doc, SAMLP_NS, "Request");
		attr(e, "RequestID", request.getRequestID().getValue());
		attr(e, "MajorVersion", String.valueOf(request.getMajorVersion()));
		attr(e, "MinorVersion", String.valueOf(request.getMinorVersion()));
		attr(e, "IssueInstant", DateTime.formatISODateTime(request.getIssueInstant()));
		QName[] respondWith = request.getRespondWith();
		int n = respondWith == null ? 0 : respondWith.length;
		for (int i = 0; i < n; i++) {
			Element r = element(e, SAMLP_NS, "RespondWith");
			text(r, XMLAssertionGenerator.qname(r, respondWith[i]));
		}
		Query query = request.getQuery();
		IDReferenceType[] idRefs = request.getAssertionIDReferences();
		String[] artifacts = request.getAssertionArtifacts();
		if (query instanceof AuthNQuery) {
			Element q = element(e, SAMLP_NS, "AuthenticationQuery");
			attr(q, "AuthenticationMethod", ((AuthNQuery) query).getAuthenticationMethod());
			XMLAssertionGenerator.writeSubject(q, ((AuthNQuery) query).getSubject());
		} else if (query instanceof AttributeQuery) {
			AttributeQuery aq = (AttributeQuery) query;
			Element q = element(e, SAMLP_NS, "AttributeQuery");
			attr(q, "Resource", aq.getResource());
			XMLAssertionGenerator.writeSubject(q, aq.getSubject());
			AttributeDesignator[] designators = aq.getAttributeDesignators();
			for (int i = 0; designators != null && i < designators.length; i++) {
				Element d = element(q, SAML_NS, "AttributeDesignator");
				attr(d, "AttributeName", designators[i].getAttributeName());
				attr(d, "AttributeNamespace", designators[i].getAttributeNamespace());
			}
		} else if (query instanceof AuthZDecisionQuery) {
			AuthZDecisionQuery zq = (AuthZDecisionQuery) query;
			Element q = element(e, SAMLP_NS, "AuthorizationDecisionQuery");
			attr(q, "Resource", zq.getResource());
			XMLAssertionGenerator.writeSubject(q, zq.getSubject());
			XMLAssertionGenerator.writeActions(q, zq.getActions());
			assertions.writeEvidence(q, zq.getEvidence());
		} else if (query != null) {
			throw new IllegalArgumentException("unknown query: " + query);
		} else if (idRefs != null && idRefs.length > 0) {
			assertions.writeReferences(e, idRefs, null);
		} else {
			for (int i = 0; i < artifacts.length; i++) {
				text(element(e, SAMLP_NS, "AssertionArtifact"), artifacts[i]);
			}
		}
		// the Signature follows the RespondWith elements
		return assertions.sign(doc, request, request.getRequestID(), new XPath("/*/*[" + (n + 1) + "]"), true);
	}
}
