/*
 * Creates SAML 1.0 assertions, writes them as saml:Assertion elements and parses them back. It
 * also holds the XML helpers that XMLRequestGenerator and XMLResponseGenerator share: reading a
 * root element (with schema validation), checking the Signature directly under it, signing a
 * written document by its ID, and writing/reading Subject, Action, Evidence and the statements.
 * Objects created here carry the generator's keys, so that they are signed when written.
 */
package com.fentelor.saml;

import com.fentelor.datatypes.DateTime;
import com.fentelor.datatypes.QName;
import com.fentelor.resource.DOMOperations;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.resource.XMLResource;
import com.fentelor.saml.assertions.Action;
import com.fentelor.saml.assertions.Advice;
import com.fentelor.saml.assertions.Assertion;
import com.fentelor.saml.assertions.Attribute;
import com.fentelor.saml.assertions.AttributeDesignator;
import com.fentelor.saml.assertions.AttributeStatement;
import com.fentelor.saml.assertions.AuthNStatement;
import com.fentelor.saml.assertions.AuthZDecisionStatement;
import com.fentelor.saml.assertions.Authenticity;
import com.fentelor.saml.assertions.Condition;
import com.fentelor.saml.assertions.Conditions;
import com.fentelor.saml.assertions.Evidence;
import com.fentelor.saml.assertions.IDReferenceType;
import com.fentelor.saml.assertions.IDType;
import com.fentelor.saml.assertions.Statement;
import com.fentelor.saml.assertions.Subject;
import com.fentelor.saml.authorities.AssertionGenerator;
import com.fentelor.schema.SchemaValidator;
import com.fentelor.xmlsig.Signer;
import com.fentelor.xmlsig.SigningKey;
import com.fentelor.xmlsig.Verifier;
import com.fentelor.xmlsig.VerifyingKey;
import com.fentelor.xmlsig.util.XMLSigSchema;
import com.fentelor.xpath.SimpleIDDiscriminator;
import com.fentelor.xpath.XPath;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmltrustcenter.verifier.TrustVerifier;

/**
 * The constructor flags drive reading: isTopSignatureVerified turns signature checks on and
 * schemaValidation turns schema checks on. Both created-assertion paths attach this generator's
 * signing and verifying keys, while parsed assertions are built with null in their place.
 */
public class XMLAssertionGenerator implements AssertionGenerator {

	static final String SAML_NS = "urn:oasis:names:tc:SAML:1.0:assertion";
	static final String SAMLP_NS = "urn:oasis:names:tc:SAML:1.0:protocol";
	static final String DS_NS = "http://www.w3.org/2000/09/xmldsig#";

	static final QName[] ATTR_STATEMENT_QNAME = {new QName(SAML_NS, "saml", "AttributeStatement")};
	static final QName[] AUTHN_STATEMENT_QNAME = {new QName(SAML_NS, "saml", "AuthenticationStatement")};
	static final QName[] AUTHZ_STATEMENT_QNAME = {new QName(SAML_NS, "saml", "AuthorizationDecisionStatement")};

	static final DOMOperations ops = DOMOperations.getInstance();
	static final XMLResource xml = ResourceFactory.getXMLResource();

	/** Loaded on first use from the SAML schemas beside this class and the xmldsig schema. */
	private static SchemaValidator validator;

	static {
		// Signatures refer to SAML elements by AssertionID, RequestID or ResponseID; the
		// verifier resolves "#id" references with the default discriminator.
		XPath.setDefaultIDDiscriminator(new SimpleIDDiscriminator() {
			// Keeps the inherited ID rules and adds the three SAML ID attribute names, matched by
			// local name on any element and in any namespace.
			public boolean isIDAttribute(Element elem, String namespaceURI, String localName) {
				return super.isIDAttribute(elem, namespaceURI, localName) || "AssertionID".equals(localName)
						|| "RequestID".equals(localName) || "ResponseID".equals(localName);
			}
		});
	}

	private SigningKey signingKey;
	private VerifyingKey verifyingKey;
	private TrustVerifier trustVerifier;
	private Authenticity defaultAuthenticity;
	/**
	 * When false, readSignature only records whether a Signature child exists, and it makes no
	 * verification or trust call.
	 */
	private boolean isTopSignatureVerified;
	/**
	 * When true, readRoot validates every parsed root against the SAML assertion, SAML protocol
	 * and xmldsig schemas before it is read.
	 */
	private boolean schemaValidation;

	public XMLAssertionGenerator(SigningKey signingKey, VerifyingKey verifyingKey, TrustVerifier trustVerifier,
	                             Authenticity defaultAuthenticity, boolean isTopSignatureVerified,
	                             boolean schemaValidation) {
		this.signingKey = signingKey;
		this.verifyingKey = verifyingKey;
		this.trustVerifier = trustVerifier;
		this.defaultAuthenticity = defaultAuthenticity;
		this.isTopSignatureVerified = isTopSignatureVerified;
		this.schemaValidation = schemaValidation;
	}

	/**
	 * For example, major 1 and minor 0 give "1.0".
	 */
	static String formatSAMLVersion(int major, int minor) {
		return major + "." + minor;
	}

	//////////////////////////////////////////////
	// creation
	//////////////////////////////////////////////

	public Assertion createAssertion(Date issueInstant, IDType assertionID, String issuer, Statement statement) {
		// A single statement is wrapped in a one-element array, and the conditions and advice are
		// left null.
		return createAssertion(issueInstant, assertionID, issuer, new Statement[]{statement}, null, null);
	}

	public Assertion createAssertion(Date issueInstant, IDType assertionID, String issuer, Statement[] statements,
	                                 Conditions conditions, Advice advice) {
		return new AssertionImpl(issueInstant, assertionID, issuer, advice, conditions, statements,
				defaultAuthenticity, signingKey, verifyingKey);
	}

	public Assertion createAssertion(String issuer, Statement statement) {
		// Unlike the overloads above, the caller passes no issue instant or assertion ID to these.
		return createAssertion(issuer, new Statement[]{statement}, null, null);
	}

	public Assertion createAssertion(String issuer, Statement[] statements, Conditions conditions, Advice advice) {
		return new AssertionImpl(issuer, advice, conditions, statements, defaultAuthenticity, signingKey, verifyingKey);
	}

	//////////////////////////////////////////////
	// parsing
	//////////////////////////////////////////////

	public Assertion createAssertion(byte[] assertionBytes) throws Exception {
		// Every parse entry point funnels into createAssertion(Node), so each parsed assertion
		// gets the same root check, optional schema validation and top-level signature handling.
		return createAssertion(xml.parseXML(new ByteArrayInputStream(assertionBytes)));
	}

	public Assertion createAssertion(String assertionData) throws Exception {
		return createAssertion(xml.parseXML(new StringReader(assertionData)));
	}

	public Assertion createAssertion(InputStream inStream) throws Exception {
		return createAssertion(xml.parseXML(inStream));
	}

	public Assertion createAssertion(Node el) throws Exception {
		// The true flag marks the assertion as top-level, so a missing Signature is reported to
		// the trust verifier when checks are on.
		return readAssertion(readRoot(el, SAML_NS, "Assertion"), true);
	}

	/**
	 * Reads a saml:Assertion element. Its own Signature is checked; a missing one is
	 * reported to the trust verifier only for a top-level assertion.
	 */
	Assertion readAssertion(Element e, boolean top) throws Exception {
		// The signature is checked before any child is read, so a failing signature throws before
		// any statement is built.
		Authenticity authenticity = readSignature(e, top);
		Conditions conditions = null;
		Advice advice = null;
		List statements = new ArrayList();
		for (Element c = ops.firstElementChild(e); c != null; c = ops.nextElementSibling(c)) {
			// Children outside the SAML assertion namespace, such as ds:Signature, are skipped.
			if (!SAML_NS.equals(ops.getNamespaceURI(c))) {
				continue;
			}
			String name = ops.getLocalName(c);
			if (name.equals("Conditions")) {
				List list = new ArrayList();
				// Every child element of Conditions becomes a ConditionImpl, whatever its name or
				// namespace.
				for (Element k = ops.firstElementChild(c); k != null; k = ops.nextElementSibling(k)) {
					list.add(new ConditionImpl(k));
				}
				conditions = new Conditions(readDate(c, "NotBefore"), readDate(c, "NotOnOrAfter"),
						(Condition[]) list.toArray(new Condition[list.size()]));
			} else if (name.equals("Advice")) {
				// Nested assertions are read with top set to false, so each one's own Signature is
				// checked but a missing one is not reported.
				advice = new Advice(readIDReferences(c), readAssertions(c));
			} else if (name.equals("AuthenticationStatement")) {
				statements.add(new AuthNStatement(readSubject(c), attr(c, "AuthenticationMethod"),
						readDate(c, "AuthenticationInstant")));
			} else if (name.equals("AttributeStatement")) {
				List attributes = new ArrayList();
				// child finds the first Attribute, and next then walks the later siblings with the
				// same name, skipping any other elements between them.
				for (Element a = child(c, SAML_NS, "Attribute"); a != null; a = next(a)) {
					List values = new ArrayList();
					for (Element v = child(a, SAML_NS, "AttributeValue"); v != null; v = next(v)) {
						values.add(ops.stringValueOfNode(v));
					}
					attributes.add(new Attribute(attr(a, "AttributeName"), attr(a, "AttributeNamespace"),
							(String[]) values.toArray(new String[values.size()])));
				}
				statements.add(new AttributeStatement(readSubject(c),
						(Attribute[]) attributes.toArray(new Attribute[attributes.size()])));
			} else if (name.equals("AuthorizationDecisionStatement")) {
				// Evidence is optional, and the statement gets null when the element is absent.
				Element ev = child(c, SAML_NS, "Evidence");
				statements.add(new AuthZDecisionStatement(readSubject(c), attr(c, "Resource"), attr(c, "Decision"),
						readActions(c), ev == null ? null : new Evidence(readIDReferences(ev), readAssertions(ev))));
			}
		}
		// An absent MajorVersion or MinorVersion reaches readInt as an empty string, so
		// Integer.parseInt throws NumberFormatException.
		return new AssertionImpl(readInt(e, "MajorVersion"), readInt(e, "MinorVersion"), readDate(e, "IssueInstant"),
				new IDType(attr(e, "AssertionID")), attr(e, "Issuer"), advice, conditions,
				(Statement[]) statements.toArray(new Statement[statements.size()]), authenticity, null, null);
	}

	//////////////////////////////////////////////
	// writing
	//////////////////////////////////////////////

	public byte[] assertionToByteArray(Assertion assertion) throws Exception {
		// The document is built and signed once by assertionToXML and then published into memory.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertionToOutputStream(assertion, out);
		return out.toByteArray();
	}

	public String assertionToString(Assertion assertion) throws Exception {
		StringWriter out = new StringWriter();
		xml.publish(assertionToXML(assertion), out);
		return out.toString();
	}

	public void assertionToOutputStream(Assertion assertion, OutputStream outStream) throws Exception {
		xml.publish(assertionToXML(assertion), outStream);
	}

	public Document assertionToXML(Assertion assertion) throws Exception {
		Document doc = xml.createDocument();
		// Appended directly to the empty document, this element becomes the document element that
		// sign later locates.
		Element e = element(doc, SAML_NS, "Assertion");
		// attr writes nothing for a null value, so for example a null issuer is simply left out of
		// the output.
		attr(e, "MajorVersion", String.valueOf(assertion.getMajorVersion()));
		attr(e, "MinorVersion", String.valueOf(assertion.getMinorVersion()));
		attr(e, "AssertionID", assertion.getAssertionID().getValue());
		attr(e, "Issuer", assertion.getIssuer());
		attr(e, "IssueInstant", DateTime.formatISODateTime(assertion.getIssueInstant()));
		Conditions conditions = assertion.getConditions();
		if (conditions != null) {
			Element c = element(e, SAML_NS, "Conditions");
			if (conditions.getNotBefore() != null) {
				attr(c, "NotBefore", DateTime.formatISODateTime(conditions.getNotBefore()));
			}
			if (conditions.getNotOnOrAfter() != null) {
				attr(c, "NotOnOrAfter", DateTime.formatISODateTime(conditions.getNotOnOrAfter()));
			}
			Condition[] list = conditions.getConditions();
			for (int i = 0; list != null && i < list.length; i++) {
				// Each condition must be a ConditionImpl whose stored element is grafted under
				// Conditions; any other Condition type fails the cast with ClassCastException.
				ops.graft(c, ((ConditionImpl) list[i]).getElement());
			}
		}
		Advice advice = assertion.getAdvice();
		if (advice != null) {
			// writeReferences calls assertionToXML recursively, so a nested assertion that carries
			// keys is signed in its own document before it is grafted in here.
			writeReferences(element(e, SAML_NS, "Advice"), advice.getAssertionIDReferences(), advice.getAssertions());
		}
		Statement[] statements = assertion.getStatements();
		// Statements are written after Conditions and Advice, and sign then appends the Signature
		// after all of them.
		for (int i = 0; statements != null && i < statements.length; i++) {
			writeStatement(e, statements[i]);
		}
		// the Signature is the last child of the assertion
		return sign(doc, assertion, assertion.getAssertionID(), XPath.DOCUMENT_ELEMENT, false);
	}

	/**
	 * Within each statement, the child order (Subject, then Action, then Evidence for decisions)
	 * follows the SAML schema sequence that readRoot can validate on the way back in.
	 */
	private void writeStatement(Element parent, Statement statement) throws Exception {
		if (statement instanceof AuthNStatement) {
			AuthNStatement s = (AuthNStatement) statement;
			Element e = element(parent, SAML_NS, "AuthenticationStatement");
			attr(e, "AuthenticationMethod", s.getAuthenticationMethod());
			attr(e, "AuthenticationInstant", DateTime.formatISODateTime(s.getAuthenticationInstant()));
			writeSubject(e, s.getSubject());
		} else if (statement instanceof AttributeStatement) {
			AttributeStatement s = (AttributeStatement) statement;
			Element e = element(parent, SAML_NS, "AttributeStatement");
			writeSubject(e, s.getSubject());
			Attribute[] attributes = s.getAttributes();
			for (int i = 0; i < attributes.length; i++) {
				Element a = element(e, SAML_NS, "Attribute");
				attr(a, "AttributeName", attributes[i].getAttributeName());
				attr(a, "AttributeNamespace", attributes[i].getAttributeNamespace());
				String[] values = attributes[i].getValues();
				for (int j = 0; j < values.length; j++) {
					text(element(a, SAML_NS, "AttributeValue"), values[j]);
				}
			}
		} else if (statement instanceof AuthZDecisionStatement) {
			AuthZDecisionStatement s = (AuthZDecisionStatement) statement;
			Element e = element(parent, SAML_NS, "AuthorizationDecisionStatement");
			attr(e, "Resource", s.getResource());
			attr(e, "Decision", s.getDecision());
			writeSubject(e, s.getSubject());
			writeActions(e, s.getActions());
			writeEvidence(e, s.getEvidence());
		} else {
			// Throwing here fails the whole assertionToXML call before anything is signed.
			throw new IllegalArgumentException("unknown statement: " + statement);
		}
	}

	//////////////////////////////////////////////
	// helpers shared with the request and response generators
	//////////////////////////////////////////////

	/**
	 * Returns the root element ns:name of a parsed node, in a document of its own, after
	 * schema validation if that is enabled.
	 */
	Element readRoot(Node node, String ns, String name) throws Exception {
		// A Document contributes its document element; any other node is cast to Element, so a
		// node of another kind throws ClassCastException.
		Element root = node instanceof Document ? ((Document) node).getDocumentElement() : (Element) node;
		if (root == null || !ops.matchName(root, ns, name)) {
			throw new IllegalXMLException("not a " + name + " element: " + (root == null ? null : root.getNodeName()));
		}
		// An element nested in a larger tree is grafted into a new document first, so validation
		// sees it as the document element.
		if (root.getParentNode().getNodeType() != Node.DOCUMENT_NODE) {
			root = ops.graft(xml.createDocument(), root);
		}
		if (schemaValidation) {
			// The validator reports all errors as one string, and null means the document is
			// valid.
			String errors = validate(root.getOwnerDocument());
			if (errors != null) {
				throw new IllegalXMLException(errors);
			}
		}
		return root;
	}

	/**
	 * Synchronized so that concurrent first callers build a single shared validator; the three
	 * schema documents are parsed only once, and every later validate call is serialized.
	 */
	private static synchronized String validate(Document doc) throws Exception {
		if (validator == null) {
			validator = new SchemaValidator(new Document[]{
					xml.parseXML(XMLAssertionGenerator.class.getResourceAsStream("saml-schema-assertion-1.0.xsd")),
					xml.parseXML(XMLAssertionGenerator.class.getResourceAsStream("saml-schema-protocol-1.0.xsd")),
					XMLSigSchema.getSchemaDocument()});
		}
		return validator.validate(doc);
	}

	/**
	 * Checks the ds:Signature directly under e, if isTopSignatureVerified: it must verify,
	 * cover e, and its signer must pass the trust verifier. An unsigned top-level element is
	 * reported to the trust verifier as one without credentials.
	 */
	Authenticity readSignature(Element e, boolean top) throws Exception {
		// Only a Signature that is a direct child counts; signatures deeper down, such as those of
		// nested assertions, are handled by their own readAssertion call.
		Element signature = child(e, DS_NS, "Signature");
		if (!isTopSignatureVerified) {
			return new Authenticity(signature != null, false, null);
		}
		if (signature == null) {
			if (top && trustVerifier != null) {
				trustVerifier.verifyTrust();
			}
			// A nested unsigned element reaches this point without any trust call.
			return new Authenticity(false, false, null);
		}
		if (e.getParentNode().getNodeType() != Node.DOCUMENT_NODE) {
			e = ops.graft(xml.createDocument(), e);
		}
		Verifier verifier = new Verifier(e.getOwnerDocument(), new XPath("/*/ds:Signature", new String[]{"ds", DS_NS}));
		X509Certificate[] chain = verifier.getCertificateChain();
		// With a certificate chain, the first certificate's public key is used; otherwise the
		// no-argument verify is used.
		boolean valid = chain != null ? verifier.verify(chain[0].getPublicKey()) : verifier.verify();
		// Requiring e among the referenced elements stops a valid signature over some other
		// element from vouching for e.
		if (!valid || !Arrays.asList(verifier.getReferencedElements()).contains(e)) {
			throw new SignatureException("signature of " + e.getNodeName() + " does not verify");
		}
		// Trust is checked only after cryptographic verification, and the certificate chain is
		// preferred over the bare verifying key.
		if (trustVerifier != null) {
			if (chain != null) {
				trustVerifier.verifyTrust(chain);
			} else {
				trustVerifier.verifyTrust(verifier.getVerifyingKey());
			}
		}
		return new Authenticity(true, true, chain);
	}

	/**
	 * Signs the element with the given ID if the object is a ToBeSigned with a signing key.
	 * The Signature goes under the node at location, or before it.
	 */
	Document sign(Document doc, Object o, IDType id, XPath location, boolean insertBefore) throws Exception {
		// An object that is not a ToBeSigned, or that has no signing key, leaves the document
		// unsigned and unchanged.
		if (!(o instanceof ToBeSigned) || ((ToBeSigned) o).getSigningKey() == null) {
			return doc;
		}
		Signer signer = new Signer(doc, ((ToBeSigned) o).getSigningKey(), ((ToBeSigned) o).getVerifyingKey());
		// exclusive canonicalization keeps the signature valid when the element is copied into
		// another document (an assertion into a response, a request into a SOAP envelope)
		signer.useExclusiveCanonicalizer(new ArrayList());
		// The "#id" reference resolves through the default ID discriminator set in the static
		// block, so AssertionID, RequestID and ResponseID attributes count as IDs.
		signer.addReference(XPath.fromID(id.getValue()));
		return signer.sign(location, insertBefore);
	}

	static Element element(Node parent, String ns, String name) {
		// Any namespace other than the assertion namespace is given the samlp prefix.
		return ops.appendElementByExpandedName(parent, ns, SAML_NS.equals(ns) ? "saml" : "samlp", name);
	}

	static void attr(Element e, String name, String value) {
		// Null values are skipped here, so callers can pass optional attributes without checking
		// them first.
		if (value != null) {
			ops.setAttributeByExpandedName(e, null, null, name, value);
		}
	}

	static Element text(Element e, String text) {
		e.appendChild(e.getOwnerDocument().createTextNode(text));
		return e;
	}

	/** Writes a QName as text valid at e, declaring its namespace there if needed. */
	static String qname(Element e, QName q) {
		// A QName without a namespace is written as its bare local name.
		if (q.getNamespaceURI() == null) {
			return q.getLocalName();
		}
		// A prefix already bound in scope is reused. Otherwise, for example, {urn:x}Foo with no
		// prefix declares ns for urn:x on e and returns "ns:Foo".
		String prefix = ops.reverseResolvePrefix(q.getNamespaceURI(), e);
		if (prefix == null) {
			prefix = q.getNamespacePrefix() != null ? q.getNamespacePrefix() : "ns";
			ops.setNamespace(e, prefix, q.getNamespaceURI());
		}
		return prefix + ":" + q.getLocalName();
	}

	static QName readQName(Element e, String text) {
		// The trimmed text's prefix is resolved against the namespaces in scope at e.
		return new QName(text.trim(), ops.getInScopeNamespaces(e));
	}

	/** @return the attribute's value, or null if it is absent */
	static String attr(Element e, String name) {
		// hasAttribute separates an absent attribute, which gives null, from a present but empty
		// one, which gives "".
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	static int readInt(Element e, String name) {
		return Integer.parseInt(e.getAttribute(name).trim());
	}

	static Date readDate(Element e, String name) throws Exception {
		String value = attr(e, name);
		// The value is trimmed so that whitespace around the lexical date does not break parsing.
		return value == null ? null : DateTime.parseISODateTime(value.trim());
	}

	/** @return the first child element ns:name of e, or null */
	static Element child(Element e, String ns, String name) {
		for (Element c = ops.firstElementChild(e); c != null; c = ops.nextElementSibling(c)) {
			// matchName compares both namespace and local name, and only the first match is
			// returned.
			if (ops.matchName(c, ns, name)) {
				return c;
			}
		}
		return null;
	}

	/** @return the next sibling element with the same name as e, or null */
	static Element next(Element e) {
		for (Element c = ops.nextElementSibling(e); c != null; c = ops.nextElementSibling(c)) {
			// Each step compares against e's own name, so the loop returns the next same-named
			// sibling and passes over other elements.
			if (ops.matchName(c, ops.getNamespaceURI(e), ops.getLocalName(e))) {
				return c;
			}
		}
		return null;
	}

	static void writeSubject(Element parent, Subject subject) {
		Element e = element(parent, SAML_NS, "Subject");
		// NameIdentifier is written only when a name is set, and its NameQualifier and Format
		// attributes are dropped when null.
		if (subject.getName() != null) {
			Element n = text(element(e, SAML_NS, "NameIdentifier"), subject.getName());
			attr(n, "NameQualifier", subject.getNameQualifier());
			attr(n, "Format", subject.getFormat());
		}
		String[] methods = subject.getConfirmationMethods();
		// SubjectConfirmation is left out entirely when there are no confirmation methods.
		if (methods != null && methods.length > 0) {
			Element c = element(e, SAML_NS, "SubjectConfirmation");
			for (int i = 0; i < methods.length; i++) {
				text(element(c, SAML_NS, "ConfirmationMethod"), methods[i]);
			}
		}
	}

	static Subject readSubject(Element parent) {
		Element e = child(parent, SAML_NS, "Subject");
		// A missing NameIdentifier gives null name, qualifier and format, and a missing
		// SubjectConfirmation gives an empty methods array.
		Element n = child(e, SAML_NS, "NameIdentifier");
		List methods = new ArrayList();
		Element c = child(e, SAML_NS, "SubjectConfirmation");
		for (Element m = c == null ? null : child(c, SAML_NS, "ConfirmationMethod"); m != null; m = next(m)) {
			methods.add(ops.stringValueOfNode(m));
		}
		return new Subject(n == null ? null : ops.stringValueOfNode(n), n == null ? null : attr(n, "NameQualifier"),
				n == null ? null : attr(n, "Format"), (String[]) methods.toArray(new String[methods.size()]));
	}

	static void writeActions(Element parent, Action[] actions) {
		for (int i = 0; i < actions.length; i++) {
			// The action value becomes the element text, and the Namespace attribute is added only
			// when it is non-null.
			attr(text(element(parent, SAML_NS, "Action"), actions[i].getValue()), "Namespace", actions[i].getNamespace());
		}
	}

	static Action[] readActions(Element parent) {
		List list = new ArrayList();
		for (Element a = child(parent, SAML_NS, "Action"); a != null; a = next(a)) {
			// The Action constructor takes the namespace first and the value second.
			list.add(new Action(attr(a, "Namespace"), ops.stringValueOfNode(a)));
		}
		return (Action[]) list.toArray(new Action[list.size()]);
	}

	/**
	 * A null evidence writes no Evidence element at all.
	 */
	void writeEvidence(Element parent, Evidence evidence) throws Exception {
		if (evidence != null) {
			writeReferences(element(parent, SAML_NS, "Evidence"), evidence.getAssertionIDReferences(),
					evidence.getAssertions());
		}
	}

	/** Writes saml:AssertionIDReference and saml:Assertion children (Advice, Evidence). */
	void writeReferences(Element e, IDReferenceType[] idRefs, Assertion[] assertions) throws Exception {
		// ID references are always written before assertions, and on reading the two kinds are
		// collected separately, so their mixed order is not kept through a round trip.
		for (int i = 0; idRefs != null && i < idRefs.length; i++) {
			text(element(e, SAML_NS, "AssertionIDReference"), idRefs[i].getValue());
		}
		for (int i = 0; assertions != null && i < assertions.length; i++) {
			ops.graft(e, assertionToXML(assertions[i]).getDocumentElement());
		}
	}

	static IDReferenceType[] readIDReferences(Element parent) {
		List list = new ArrayList();
		for (Element r = child(parent, SAML_NS, "AssertionIDReference"); r != null; r = next(r)) {
			// Reference text is trimmed, unlike the attribute and action values read elsewhere.
			list.add(new IDReferenceType(ops.stringValueOfNode(r).trim()));
		}
		return (IDReferenceType[]) list.toArray(new IDReferenceType[list.size()]);
	}

	Assertion[] readAssertions(Element parent) throws Exception {
		List list = new ArrayList();
		for (Element a = child(parent, SAML_NS, "Assertion"); a != null; a = next(a)) {
			// Each assertion here is read with top set to false, so a missing signature on it is
			// not reported to the trust verifier.
			list.add(readAssertion(a, false));
		}
		return (Assertion[]) list.toArray(new Assertion[list.size()]);
	}
}
