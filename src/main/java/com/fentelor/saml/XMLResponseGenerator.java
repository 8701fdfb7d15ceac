/*
 * Creates SAML 1.0 responses (a Status and assertions), writes them as samlp:Response elements,
 * signed when the generator has a signing key, and parses them back. Each assertion is written
 * and signed on its own before it is copied into the response; the response's Signature goes
 * before samlp:Status, as the protocol schema orders it.
 */
package com.fentelor.saml;

import com.fentelor.datatypes.DateTime;
import com.fentelor.saml.assertions.Assertion;
import com.fentelor.saml.assertions.Authenticity;
import com.fentelor.saml.assertions.IDReferenceType;
import com.fentelor.saml.assertions.IDType;
import com.fentelor.saml.authorities.ResponseGenerator;
import com.fentelor.saml.protocol.Response;
import com.fentelor.saml.protocol.Status;
import com.fentelor.saml.protocol.StatusCode;
import com.fentelor.saml.protocol.StatusDetail;
import com.fentelor.xmlsig.SigningKey;
import com.fentelor.xmlsig.VerifyingKey;
import com.fentelor.xpath.XPath;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmltrustcenter.verifier.TrustVerifier;

/**
 * Builds Response objects from a status and assertions, or from parsed XML, and writes them back
 * as samlp:Response documents. Parsing, assertion writing and signing are delegated to an owned
 * XMLAssertionGenerator.
 */
public class XMLResponseGenerator implements ResponseGenerator {

	/**
	 * This generator has the same keys, trust verifier and flags as this one. It reads the root,
	 * signature and assertions of parsed responses, writes each assertion to its own document, and
	 * signs the response.
	 */
	private XMLAssertionGenerator assertions;
	private SigningKey signingKey;
	private VerifyingKey verifyingKey;
	private Authenticity defaultAuthenticity;

	public XMLResponseGenerator(SigningKey signingKey, VerifyingKey verifyingKey, TrustVerifier trustVerifier,
	                            Authenticity defaultAuthenticity, boolean isTopSignatureVerified,
	                            boolean schemaValidation) {
		assertions = new XMLAssertionGenerator(signingKey, verifyingKey, trustVerifier, defaultAuthenticity,
				isTopSignatureVerified, schemaValidation);
		this.signingKey = signingKey;
		this.verifyingKey = verifyingKey;
		this.defaultAuthenticity = defaultAuthenticity;
	}

	public Response createResponse(Status status, Assertion[] assertions) {
		// The shorter overloads fill the missing InResponseTo and Recipient with null.
		return createResponse(null, null, status, assertions);
	}

	public Response createResponse(IDReferenceType inResponseTo, Status status, Assertion[] assertions) {
		return createResponse(inResponseTo, null, status, assertions);
	}

	public Response createResponse(String recipient, Status status, Assertion[] assertions) {
		return createResponse(null, recipient, status, assertions);
	}

	public Response createResponse(IDReferenceType inResponseTo, String recipient, Status status,
	                               Assertion[] assertions) {
		// Only responses built here get the generator's signing and verifying keys; parsed ones
		// get null.
		return new ResponseImpl(inResponseTo, recipient, status, assertions, defaultAuthenticity, signingKey,
				verifyingKey);
	}

	public Response createResponse(byte[] responseBytes) throws Exception {
		// The bytes, string and stream forms all parse with the shared static parser and then go
		// through the Node overload.
		return createResponse(XMLAssertionGenerator.xml.parseXML(new ByteArrayInputStream(responseBytes)));
	}

	public Response createResponse(String responseData) throws Exception {
		return createResponse(XMLAssertionGenerator.xml.parseXML(new StringReader(responseData)));
	}

	public Response createResponse(InputStream inStream) throws Exception {
		return createResponse(XMLAssertionGenerator.xml.parseXML(inStream));
	}

	public Response createResponse(Node responseElement) throws Exception {
		Element e = assertions.readRoot(responseElement, XMLAssertionGenerator.SAMLP_NS, "Response");
		// The signature is checked on the root before Status and the assertions are read.
		Authenticity authenticity = assertions.readSignature(e, true);
		Element s = XMLAssertionGenerator.child(e, XMLAssertionGenerator.SAMLP_NS, "Status");
		Element message = XMLAssertionGenerator.child(s, XMLAssertionGenerator.SAMLP_NS, "StatusMessage");
		Element detail = XMLAssertionGenerator.child(s, XMLAssertionGenerator.SAMLP_NS, "StatusDetail");
		// StatusMessage becomes its text and StatusDetail keeps its element inside a
		// StatusDetailImpl, so writing can graft the same element back. Either one is null when
		// missing.
		Status status = new Status(readStatusCode(XMLAssertionGenerator.child(s, XMLAssertionGenerator.SAMLP_NS, "StatusCode")),
				message == null ? null : XMLAssertionGenerator.ops.stringValueOfNode(message),
				detail == null ? null : new StatusDetailImpl(detail));
		// A missing InResponseTo gives a null reference rather than an IDReferenceType.
		String inResponseTo = XMLAssertionGenerator.attr(e, "InResponseTo");
		return new ResponseImpl(XMLAssertionGenerator.readInt(e, "MajorVersion"),
				XMLAssertionGenerator.readInt(e, "MinorVersion"), XMLAssertionGenerator.readDate(e, "IssueInstant"),
				new IDType(XMLAssertionGenerator.attr(e, "ResponseID")), inResponseTo == null ? null : new IDReferenceType(inResponseTo),
				XMLAssertionGenerator.attr(e, "Recipient"), status, assertions.readAssertions(e), authenticity, null, null);
	}

	/**
	 * Follows the chain of nested StatusCode children recursively. An outer code with one nested
	 * code becomes StatusCode(outer, StatusCode(inner, null)).
	 */
	private StatusCode readStatusCode(Element e) {
		Element nested = XMLAssertionGenerator.child(e, XMLAssertionGenerator.SAMLP_NS, "StatusCode");
		return new StatusCode(XMLAssertionGenerator.readQName(e, e.getAttribute("Value")),
				nested == null ? null : readStatusCode(nested));
	}

	public byte[] responseToByteArray(Response response) throws Exception {
		// Collects the bytes produced by responseToOutputStream, so both forms produce the same
		// XML.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		responseToOutputStream(response, out);
		return out.toByteArray();
	}

	public String responseToString(Response response) throws Exception {
		StringWriter out = new StringWriter();
		XMLAssertionGenerator.xml.publish(responseToXML(response), out);
		return out.toString();
	}

	public void responseToOutputStream(Response response, OutputStream outStream) throws Exception {
		XMLAssertionGenerator.xml.publish(responseToXML(response), outStream);
	}

	/**
	 * InResponseTo is written only when set. Recipient is always passed to attr, and the status
	 * must not be null because its code is read without a check.
	 */
	public Document responseToXML(Response response) throws Exception {
		Document doc = XMLAssertionGenerator.xml.createDocument();
		Element e = XMLAssertionGenerator.element(doc, XMLAssertionGenerator.SAMLP_NS, "Response");
		XMLAssertionGenerator.attr(e, "ResponseID", response.getResponseID().getValue());
		if (response.getInResponseTo() != null) {
			XMLAssertionGenerator.attr(e, "InResponseTo", response.getInResponseTo().getValue());
		}
		XMLAssertionGenerator.attr(e, "MajorVersion", String.valueOf(response.getMajorVersion()));
		XMLAssertionGenerator.attr(e, "MinorVersion", String.valueOf(response.getMinorVersion()));
		XMLAssertionGenerator.attr(e, "IssueInstant", DateTime.formatISODateTime(response.getIssueInstant()));
		XMLAssertionGenerator.attr(e, "Recipient", response.getRecipient());
		Status status = response.getStatus();
		Element s = XMLAssertionGenerator.element(e, XMLAssertionGenerator.SAMLP_NS, "Status");
		writeStatusCode(s, status.getStatusCode());
		if (status.getStatusMessage() != null) {
			XMLAssertionGenerator.text(XMLAssertionGenerator.element(s, XMLAssertionGenerator.SAMLP_NS, "StatusMessage"), status.getStatusMessage());
		}
		StatusDetail detail = status.getStatusDetail();
		// A detail that came from parsing is grafted back as its original element. Any other
		// non-null StatusDetail becomes an empty samlp:StatusDetail.
		if (detail instanceof StatusDetailImpl) {
			XMLAssertionGenerator.ops.graft(s, ((StatusDetailImpl) detail).getElement());
		} else if (detail != null) {
			XMLAssertionGenerator.element(s, XMLAssertionGenerator.SAMLP_NS, "StatusDetail");
		}
		Assertion[] list = response.getAssertions();
		for (int i = 0; list != null && i < list.length; i++) {
			XMLAssertionGenerator.ops.graft(e, assertions.assertionToXML(list[i]).getDocumentElement());
		}
		// the Signature goes before samlp:Status
		return assertions.sign(doc, response, response.getResponseID(), new XPath("/*/*[1]"), true);
	}

	/**
	 * Mirrors readStatusCode: each nested code is written inside its parent StatusCode, and the
	 * Value is written relative to that element.
	 */
	private void writeStatusCode(Element parent, StatusCode code) {
		Element c = XMLAssertionGenerator.element(parent, XMLAssertionGenerator.SAMLP_NS, "StatusCode");
		XMLAssertionGenerator.attr(c, "Value", XMLAssertionGenerator.qname(c, code.getValue()));
		if (code.getNestedStatusCode() != null) {
			writeStatusCode(c, code.getNestedStatusCode());
		}
	}
}
