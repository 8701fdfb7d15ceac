/*
 * STAND-IN for a remote SAML 1.0 authority (attribute, authentication and authorization decision
 * authority answering samlp:Request in SOAP 1.1 over HTTP), which cannot be had here. It is not
 * the real authority: it answers from a small XML data file (see stubs/saml-data.xml) and exists
 * so that com.fentelor.saml.SOAPAssertionProviderFactory and its providers can run.
 *
 * Usage: java -cp 'target/classes:target/lib/*' stubs.SAMLAuthority PORT DATAFILE OUTDIR
 *
 * It listens on 127.0.0.1:PORT (0 picks a free port), makes its signing key and a self-signed
 * certificate at start, and writes the certificate into the JKS
 * OUTDIR/com/fentelor/saml/trustpoints.pilot, which the client's classpath then holds. No private
 * key is written. Requests are parsed with the project's XMLRequestGenerator (a signed request must
 * verify); answers are built with XMLAssertionGenerator and XMLResponseGenerator, the assertions
 * and the response each signed with the stand-in's key:
 * AttributeQuery - the subject's attributes (those asked for, or all);
 * AuthenticationQuery - the subject's authentication records (of the method asked for, or all);
 * AuthorizationDecisionQuery - Permit if the policy permits every action, Deny if it denies one,
 * else Indeterminate; AssertionIDReference / AssertionArtifact - the stored assertions.
 * An unknown subject gets status Requester/RequestDenied, a request that cannot be read Requester.
 */
package stubs;

import com.fentelor.datatypes.DateTime;
import com.fentelor.saml.XMLAssertionGeneratorFactory;
import com.fentelor.saml.XMLRequestGenerator;
import com.fentelor.saml.XMLResponseGenerator;
import com.fentelor.saml.assertions.Assertion;
import com.fentelor.saml.assertions.Attribute;
import com.fentelor.saml.assertions.AttributeDesignator;
import com.fentelor.saml.assertions.AttributeStatement;
import com.fentelor.saml.assertions.AuthNStatement;
import com.fentelor.saml.assertions.AuthZDecisionStatement;
import com.fentelor.saml.assertions.IDReferenceType;
import com.fentelor.saml.assertions.IDType;
import com.fentelor.saml.assertions.Statement;
import com.fentelor.saml.assertions.Subject;
import com.fentelor.saml.authorities.AssertionGenerator;
import com.fentelor.saml.protocol.AttributeQuery;
import com.fentelor.saml.protocol.AuthNQuery;
import com.fentelor.saml.protocol.AuthZDecisionQuery;
import com.fentelor.saml.protocol.Request;
import com.fentelor.saml.protocol.Response;
import com.fentelor.saml.protocol.Status;
import com.fentelor.saml.protocol.StatusCode;
import com.fentelor.saml.protocol.SubjectQuery;
import com.fentelor.xmlsig.RSASigningKey;
import com.fentelor.xmlsig.RSAVerifyingKey;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SAMLAuthority extends XmlService {


    private final Element data;
    private final String issuer;
    private final XMLRequestGenerator requests;
    private final XMLResponseGenerator responses;
    private final AssertionGenerator assertions;

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: stubs.SAMLAuthority PORT DATAFILE OUTDIR");
            System.exit(2);
        }
        SAMLAuthority authority = new SAMLAuthority(new File(args[1]), new File(args[2]));
        int port = authority.start(Integer.parseInt(args[0]));
        System.out.println("SAML authority stand-in on http://127.0.0.1:" + port + "/saml");
    }

    public SAMLAuthority(File dataFile, File outDir) throws Exception {
        try (FileInputStream in = new FileInputStream(dataFile)) {
            data = xml.parseXML(in).getDocumentElement();
        }
        issuer = data.getAttribute("issuer");
        KeyPair keys = newKeyPair();
        X509Certificate cert = selfSigned("CN=SAML Authority Stand-in,O=Security stubs", keys);
        writeTrustPoint(new File(outDir, "com/fentelor/saml/trustpoints.pilot"), cert);
        RSASigningKey signingKey = new RSASigningKey(keys.getPrivate());
        RSAVerifyingKey verifyingKey = new RSAVerifyingKey(new X509Certificate[] {cert});
        // requests: a signed one must verify; its signer is not checked against trust points
        requests = new XMLRequestGenerator(null, null, null, null, true, false);
        responses = new XMLResponseGenerator(signingKey, verifyingKey, null, null, false, false);
        XMLAssertionGeneratorFactory factory = new XMLAssertionGeneratorFactory();
        factory.setSigningKey(signingKey);
        factory.setVerifyingKey(verifyingKey);
        assertions = factory.newAssertionGenerator();
    }

    Document answer(Document request) throws Exception {
        return responses.responseToXML(answer(request.getDocumentElement()));
    }

    /** Builds the samlp:Response for one samlp:Request element. */
    Response answer(Element payload) throws Exception {
        Request request;
        try {
            request = requests.createRequest(payload);
        } catch (Exception e) {
            return responses.createResponse(new Status(StatusCode.Requester, "request not understood: " + e), null);
        }
        IDReferenceType inResponseTo = new IDReferenceType(request.getRequestID().getValue());
        List<Assertion> found = new ArrayList<>();
        if (request.getQuery() instanceof SubjectQuery) {
            Subject subject = ((SubjectQuery) request.getQuery()).getSubject();
            Element entry = find("subject", "name", subject.getName());
            if (entry == null) {
                return responses.createResponse(inResponseTo, new Status(
                    new StatusCode(StatusCode.Requester.getValue(), StatusCode.RequestDenied),
                    "unknown subject: " + subject.getName()), null);
            }
            Statement[] statements = statements(request, subject, entry);
            if (statements.length > 0) {
                found.add(assertions.createAssertion(issuer, statements, null, null));
            }
        } else {
            IDReferenceType[] ids = request.getAssertionIDReferences();
            String[] artifacts = request.getAssertionArtifacts();
            for (int i = 0; i < ids.length; i++) {
                addStored(found, find("assertion", "id", ids[i].getValue()));
            }
            for (int i = 0; i < artifacts.length; i++) {
                addStored(found, find("assertion", "artifact", artifacts[i]));
            }
        }
        return responses.createResponse(inResponseTo, new Status(StatusCode.Success),
            found.toArray(new Assertion[found.size()]));
    }

    private Statement[] statements(Request request, Subject subject, Element entry) throws Exception {
        List<Statement> list = new ArrayList<>();
        if (request.getQuery() instanceof AttributeQuery) {
            Attribute[] attributes = attributes(entry, ((AttributeQuery) request.getQuery()).getAttributeDesignators());
            if (attributes.length > 0) {
                list.add(new AttributeStatement(subject, attributes));
            }
        } else if (request.getQuery() instanceof AuthNQuery) {
            String method = ((AuthNQuery) request.getQuery()).getAuthenticationMethod();
            for (Element a = ops.firstElementChild(entry); a != null; a = ops.nextElementSibling(a)) {
                if ("authentication".equals(a.getLocalName())
                    && (method == null || method.equals(a.getAttribute("method")))) {
                    list.add(new AuthNStatement(subject, a.getAttribute("method"),
                        DateTime.parseISODateTime(a.getAttribute("instant"))));
                }
            }
        } else if (request.getQuery() instanceof AuthZDecisionQuery) {
            AuthZDecisionQuery q = (AuthZDecisionQuery) request.getQuery();
            String decision = AuthZDecisionStatement.PERMIT;
            for (int i = 0; i < q.getActions().length; i++) {
                String d = AuthZDecisionStatement.INDETERMINATE;
                for (Element p = ops.firstElementChild(data); p != null; p = ops.nextElementSibling(p)) {
                    if ("policy".equals(p.getLocalName()) && p.getAttribute("subject").equals(subject.getName())
                        && p.getAttribute("resource").equals(q.getResource())
                        && p.getAttribute("action").equals(q.getActions()[i].getValue())) {
                        d = p.getAttribute("decision");
                    }
                }
                if (AuthZDecisionStatement.DENY.equals(d) || AuthZDecisionStatement.DENY.equals(decision)) {
                    decision = AuthZDecisionStatement.DENY;
                } else if (AuthZDecisionStatement.INDETERMINATE.equals(d)) {
                    decision = AuthZDecisionStatement.INDETERMINATE;
                }
            }
            list.add(new AuthZDecisionStatement(subject, q.getResource(), decision, q.getActions(), null));
        }
        return list.toArray(new Statement[list.size()]);
    }

    /** The subject's attributes named by the designators, or all of them if none is given. */
    private Attribute[] attributes(Element entry, AttributeDesignator[] designators) {
        List<Attribute> list = new ArrayList<>();
        for (Element a = ops.firstElementChild(entry); a != null; a = ops.nextElementSibling(a)) {
            if (!"attribute".equals(a.getLocalName())) {
                continue;
            }
            boolean wanted = designators == null || designators.length == 0;
            for (int i = 0; !wanted && i < designators.length; i++) {
                wanted = a.getAttribute("name").equals(designators[i].getAttributeName())
                    && a.getAttribute("namespace").equals(designators[i].getAttributeNamespace());
            }
            if (wanted) {
                List<String> values = new ArrayList<>();
                for (Element v = ops.firstElementChild(a); v != null; v = ops.nextElementSibling(v)) {
                    values.add(ops.stringValueOfNode(v));
                }
                list.add(new Attribute(a.getAttribute("name"), a.getAttribute("namespace"),
                    values.toArray(new String[values.size()])));
            }
        }
        return list.toArray(new Attribute[list.size()]);
    }

    /** A stored assertion: the AttributeStatement of its subject, under its own AssertionID. */
    private void addStored(List<Assertion> found, Element stored) {
        if (stored == null) {
            return;
        }
        Element entry = find("subject", "name", stored.getAttribute("subject"));
        Subject subject = new Subject(entry.getAttribute("name"), entry.getAttribute("qualifier"), null, null);
        found.add(assertions.createAssertion(new Date(), new IDType(stored.getAttribute("id")), issuer,
            new AttributeStatement(subject, attributes(entry, null))));
    }

    /** The first data element named tag whose attribute attr equals value. */
    private Element find(String tag, String attr, String value) {
        for (Element e = ops.firstElementChild(data); e != null; e = ops.nextElementSibling(e)) {
            if (tag.equals(e.getLocalName()) && e.getAttribute(attr).equals(value)) {
                return e;
            }
        }
        return null;
    }
}
