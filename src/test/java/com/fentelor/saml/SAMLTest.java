/*
 * Tests SAML assertion, request and response handling, and the SOAP providers talking to a local
 * SAML authority. The authority runs once per class on a free port. It is started with a data
 * file, and its trust point is written onto the classpath. The assertion test signs with a fresh
 * RSA key and parses the result back. It checks every statement kind, and it checks that tampering
 * or a missing Issuer is refused. The provider tests send each query kind to the authority and
 * compare the answers with its data file. A second authority whose trust point is kept off the
 * classpath must be refused.
 */
package com.fentelor.saml;

import static org.junit.Assert.*;

import com.fentelor.resource.ResourceFactory;
import com.fentelor.saml.assertions.*;
import com.fentelor.saml.authorities.AssertionGenerator;
import com.fentelor.saml.protocol.*;
import com.fentelor.xmlsig.RSASigningKey;
import com.fentelor.xmlsig.RSAVerifyingKey;

import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SignatureException;
import java.util.Date;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xmltrustcenter.verifier.TrustVerificationException;
import stubs.SAMLAuthority;

public class SAMLTest {
    /**
     * The class-wide authority that every provider test talks to; it is started before the first
     * test and stopped after the last one.
     */
    static SAMLAuthority authority;
    /**
     * The endpoint built from the port the authority reports; the provider factories send their
     * queries here.
     */
    static URL url;
    static final Subject ALICE = new Subject("alice", "example.org", null, null);
    static final String NS = "urn:example:attributes";

    /** The stand-in writes its trust point into the test classes folder, which the classpath holds. */
    @BeforeClass
    public static void startAuthority() throws Exception {
        // The code source location of this class is the test classes folder; going through toURI
        // decodes any escaped characters in its path.
        File classes = new File(SAMLTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        authority = new SAMLAuthority(new File("stubs/saml-data.xml"), classes);
        // start(0) returns the port the authority listens on, and the URL is built from that port.
        url = new URL("http://127.0.0.1:" + authority.start(0) + "/saml");
    }

    @AfterClass
    public static void stopAuthority() {
        authority.stop();
    }

    /**
     * Each call makes a new 1024-bit RSA pair. The factory signs with the private half and
     * verifies with the public half, so a generator from it can check its own signatures.
     */
    static XMLAssertionGeneratorFactory signingFactory() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair k = g.generateKeyPair();
        XMLAssertionGeneratorFactory f = new XMLAssertionGeneratorFactory();
        f.setSigningKey(new RSASigningKey(k.getPrivate()));
        f.setVerifyingKey(new RSAVerifyingKey(k.getPublic()));
        f.setSchemaValidation(true);
        return f;
    }

    @Test
    public void assertionIsSignedParsedAndVerified() throws Exception {
        AssertionGenerator g = signingFactory().newAssertionGenerator();
        // The audience condition is built from a parsed element and wrapped in ConditionImpl; it
        // must come back as an element with the same local name.
        Condition audience = new ConditionImpl(ResourceFactory.getXMLResource().parseXML(new StringReader(
            "<saml:AudienceRestrictionCondition xmlns:saml='" + XMLAssertionGenerator.SAML_NS
            + "'><saml:Audience>urn:a</saml:Audience></saml:AudienceRestrictionCondition>")).getDocumentElement());
        // Three statement kinds share one subject, and their order fixes the indexes 0, 1 and 2
        // that the checks below use.
        Statement[] statements = {
            new AttributeStatement(ALICE, new Attribute[] {new Attribute("role", NS, new String[] {"staff", "auditor"})}),
            new AuthNStatement(ALICE, "urn:oasis:names:tc:SAML:1.0:am:password", new Date()),
            new AuthZDecisionStatement(ALICE, "http://r", AuthZDecisionStatement.DENY, new Action[] {new Action(null, "Read")}, null)};
        String xml = g.assertionToString(g.createAssertion("urn:issuer", statements,
            new Conditions(new Date(), null, new Condition[] {audience}),
            new Advice(new IDReferenceType[] {new IDReferenceType("a-1")}, null)));
        // The signature must be the last child: its end tag comes right before the end tag of the
        // assertion.
        assertTrue(xml.contains("<saml:Assertion") && xml.contains("</ds:Signature></saml:Assertion>"));

        // Parsing the signed string back must yield an assertion whose signature verified against
        // the factory's public key.
        Assertion a = g.createAssertion(xml);
        assertTrue(a.getAuthenticity().isVerified());
        assertEquals("urn:issuer", a.getIssuer());
        // Statements and attribute values keep their order, so index 1 of the first attribute is
        // the second value given.
        assertEquals("auditor", ((AttributeStatement) a.getStatements()[0]).getAttributes()[0].getValues()[1]);
        assertEquals("alice", ((AuthNStatement) a.getStatements()[1]).getSubject().getName());
        assertEquals("Deny", ((AuthZDecisionStatement) a.getStatements()[2]).getDecision());
        assertEquals("AudienceRestrictionCondition", ((ConditionImpl) a.getConditions().getConditions()[0]).getElement().getLocalName());
        assertEquals("a-1", a.getAdvice().getAssertionIDReferences()[0].getValue());
        try {
            // Changing one attribute value after signing must make the signature check throw
            // SignatureException.
            g.createAssertion(xml.replace(">staff<", ">admin<"));
            fail("tampered assertion accepted");
        } catch (SignatureException expected) {
        }
        try {
            // An assertion without its Issuer attribute must be rejected with IllegalXMLException.
            g.createAssertion(xml.replace(" Issuer=\"urn:issuer\"", ""));
            fail("assertion without Issuer accepted");
        } catch (IllegalXMLException expected) {
        }
    }

    @Test
    public void requestsAndResponsesRoundTrip() throws Exception {
        XMLRequestGenerator rq = new XMLRequestGenerator(null, null, null, null, true, true);
        Query[] queries = {
            new AttributeQuery(ALICE, new AttributeDesignator[] {new AttributeDesignator("mail", NS)}, "http://r"),
            new AuthNQuery(ALICE, "urn:m"),
            new AuthZDecisionQuery(ALICE, "http://r", new Action[] {new Action("urn:ns", "Read")},
                new Evidence(new IDReferenceType[] {new IDReferenceType("e-1")}, null))};
        for (int i = 0; i < queries.length; i++) {
            // Each query is wrapped in a request whose RespondWith is the authz statement QName.
            // The request goes out as a string and is parsed back, and the query class,
            // RespondWith and subject must all survive.
            Request r = rq.createRequest(rq.requestToString(rq.createRequest(XMLAssertionGenerator.AUTHZ_STATEMENT_QNAME, queries[i])));
            assertSame(queries[i].getClass(), r.getQuery().getClass());
            assertEquals(XMLAssertionGenerator.AUTHZ_STATEMENT_QNAME[0], r.getRespondWith()[0]);
            assertEquals("alice", ((SubjectQuery) r.getQuery()).getSubject().getName());
        }
        // The same round trip through requestToXML, for attribute designators and for authz
        // actions.
        assertEquals("mail", ((AttributeQuery) rq.createRequest(rq.requestToXML(rq.createRequest(queries[0])))
            .getQuery()).getAttributeDesignators()[0].getAttributeName());
        assertEquals("Read", ((AuthZDecisionQuery) rq.createRequest(rq.requestToXML(rq.createRequest(queries[2])))
            .getQuery()).getActions()[0].getValue());
        // A request by assertion ID references goes through requestToByteArray and must keep both
        // references in order.
        assertEquals("i-2", rq.createRequest(rq.requestToByteArray(rq.createRequest(new IDReferenceType[] {
            new IDReferenceType("i-1"), new IDReferenceType("i-2")}))).getAssertionIDReferences()[1].getValue());
        // An artifact request keeps the artifact string unchanged through requestToString.
        assertEquals("AAEx", rq.createRequest(rq.requestToString(rq.createRequest(new String[] {"AAEx"}))).getAssertionArtifacts()[0]);

        XMLResponseGenerator rp = new XMLResponseGenerator(null, null, null, null, true, true);
        // The response carries a two-level status (Responder with a nested TooManyResponses), a
        // message and an InResponseTo reference, but no assertions.
        Response r = rp.createResponse(rp.responseToString(rp.createResponse(new IDReferenceType("req-1"), new Status(
            new StatusCode(StatusCode.Responder.getValue(), StatusCode.TooManyResponses), "too many"), null)));
        assertEquals(StatusCode.Responder.getValue(), r.getStatus().getStatusCode().getValue());
        assertEquals(StatusCode.TooManyResponses.getValue(), r.getStatus().getStatusCode().getNestedStatusCode().getValue());
        assertEquals("too many", r.getStatus().getStatusMessage());
        assertEquals("req-1", r.getInResponseTo().getValue());
        // A null assertions argument comes back as an empty array, not null.
        assertEquals(0, r.getAssertions().length);
    }

    @Test
    public void eachQueryKindThroughTheAuthority() throws Exception {
        // Each provider this factory makes sends its query to the authority at url.
        SOAPAssertionProviderFactory f = new SOAPAssertionProviderFactory(url);
        AttributeStatement[] attrs = f.newAttributeStatementProvider().processAttributeQuery(
            new AttributeQuery(ALICE, new AttributeDesignator[] {new AttributeDesignator("role", NS)}));
        // Only the one designated attribute is returned, with the values the authority's data file
        // holds for this subject.
        assertArrayEquals(new String[] {"staff", "auditor"}, attrs[0].getAttributes()[0].getValues());
        assertEquals(1, attrs[0].getAttributes().length);

        AuthNStatement[] authn = f.newAuthNStatementProvider().processAuthNQuery(new AuthNQuery(ALICE, "urn:ietf:rfc:2246"));
        assertEquals(1, authn.length);
        // The returned authentication instant, formatted as ISO date-time, must equal the value in
        // the authority's data.
        assertEquals("2024-05-06T09:15:00Z", com.fentelor.datatypes.DateTime.formatISODateTime(authn[0].getAuthenticationInstant()));

        AuthZDecisionStatement[] authz = f.newAuthZDecisionStatementProvider().processAuthZDecisionQuery(new AuthZDecisionQuery(
            ALICE, "http://example.org/reports", new Action[] {new Action(null, "Read"), new Action(null, "Delete")}, null));
        // For this subject, resource and pair of actions, the authority's answer is a deny
        // decision.
        assertEquals(AuthZDecisionStatement.DENY, authz[0].getDecision());

        // A stored assertion fetched by ID must come back with its signature verified.
        Assertion[] stored = f.newAssertionProvider().provideAssertion(new IDReferenceType[] {new IDReferenceType("a-1001")});
        assertEquals("a-1001", stored[0].getAssertionID().getValue());
        assertTrue(stored[0].getAuthenticity().isVerified());
        // Fetching by artifact string must return the assertion with the matching ID.
        assertEquals("a-1002", f.newAssertionProvider().provideAssertion(new String[] {"AAEEaWQtMTAwMg=="})[0].getAssertionID().getValue());
        try {
            // A subject the authority does not know must raise an exception whose message starts
            // with "Failure".
            f.newAuthNStatementProvider().processAuthNQuery(new AuthNQuery(new Subject("mallory", null, null, null)));
            fail("unknown subject answered");
        } catch (Exception expected) {
            assertTrue(expected.getMessage().startsWith("Failure"));
        }
    }

    @Test
    public void responseOfAnUntrustedSignerIsRefused() throws Exception {
        // This authority writes its trust point to a new temporary folder off the classpath, and a
        // response it signs is expected to throw TrustVerificationException.
        SAMLAuthority other = new SAMLAuthority(new File("stubs/saml-data.xml"), Files.createTempDirectory("saml").toFile());
        try {
            new SOAPAssertionProviderFactory(new URL("http://127.0.0.1:" + other.start(0) + "/saml"))
                .newAuthNStatementProvider().processAuthNQuery(new AuthNQuery(ALICE));
            fail("untrusted signer accepted");
        } catch (TrustVerificationException expected) {
        } finally {
            // Stopping in finally releases the second authority whether or not the query throws.
            other.stop();
        }
    }
}
