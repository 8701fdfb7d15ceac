/*
 * STAND-IN for the remote profile service (business and healthcare profiles, S2ML AzRequest /
 * AzResponse over HTTP), which cannot be had here. It is not the real service: it answers from a
 * small XML data file (see stubs/profile-data.xml) and exists so that com.fentelor.profile can run.
 *
 * Usage: java -cp 'target/classes:target/lib/*' stubs.ProfileService PORT DATAFILE OUTDIR [https]
 *
 * It listens on 127.0.0.1:PORT, makes its signing key and a self-signed certificate at start,
 * and writes the certificate into the JKS OUTDIR/com/fentelor/profile/trustpoints.pilot, which the
 * client's classpath then holds. With "https" it serves TLS with the same key; the client then
 * trusts OUTDIR/profile-service.jks (-Djavax.net.ssl.trustStore). No private key is written.
 * It verifies each request's signature, answers DictionaryQuery, ProfileQuery, ComplexQuery
 * and CompoundQuery, and signs each AzResponse as the last child of its root.
 */
package stubs;

import com.fentelor.datatypes.Base64;
import com.fentelor.xmlsig.Signer;
import com.fentelor.xmlsig.Verifier;
import com.fentelor.xpath.XPath;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ProfileService extends XmlService {

    static final String S2 = "http://ns.s2ml.org/s2ml";
    static final String EMS = "http://ems.fentelor.com/2001/05/ems-s2ml#";


    private final Element data;
    private final KeyPair keys;
    private final X509Certificate cert;

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: stubs.ProfileService PORT DATAFILE OUTDIR [https]");
            System.exit(2);
        }
        ProfileService service = new ProfileService(new File(args[1]), new File(args[2]));
        int port = service.start(Integer.parseInt(args[0]), args.length > 3 && "https".equals(args[3]));
        System.out.println("profile service stand-in on 127.0.0.1:" + port);
    }

    public ProfileService(File dataFile, File outDir) throws Exception {
        try (FileInputStream in = new FileInputStream(dataFile)) {
            data = xml.parseXML(in).getDocumentElement();
        }
        keys = newKeyPair();
        cert = selfSigned("CN=Profile Service Stand-in,O=Security stubs", keys);
        writeTrustPoint(new File(outDir, "com/fentelor/profile/trustpoints.pilot"), cert);
        writeTrustPoint(new File(outDir, "profile-service.jks"), cert);
    }

    /** Starts the service on 127.0.0.1; port 0 picks a free one. Returns the port. */
    public int start(int port, boolean https) throws Exception {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        if (https) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            ks.setKeyEntry("service", keys.getPrivate(), new char[0], new X509Certificate[] {cert});
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, new char[0]);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(address, 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            return start(s);
        }
        return start(port);
    }

    /** Builds the signed AzResponse for one AzRequest. */
    Document answer(Document request) throws Exception {
        Element root = request.getDocumentElement();
        Document doc = xml.createDocument();
        Element resp = ops.appendElementByExpandedName(doc, S2, "s2", "AzResponse");
        text(resp, S2, "s2", "ID", "uuid:" + UUID.randomUUID());
        text(resp, S2, "s2", "InResponseTo", ops.stringValueOfNode(child(root, S2, "ID")));
        text(resp, S2, "s2", "Date", ops.formatISODate(new Date()));
        String error = null;
        try {
            if (!ops.matchName(root, S2, "AzRequest")) {
                throw new IllegalArgumentException("not an s2:AzRequest");
            }
            if (!new Verifier(request, new XPath("/*/*[last()]")).verify()) {
                throw new IllegalArgumentException("request signature does not verify");
            }
            Element na = child(root, S2, "NameAssertion");
            Map keys = new HashMap();
            Element entity = ops.firstElementChild(child(child(na, S2, "AuthData"), S2, "AuthContent"));
            for (Element k = ops.firstElementChild(entity); k != null; k = ops.nextElementSibling(k)) {
                keys.put(k.getAttribute("name"), ops.stringValueOfNode(k));
            }
            Element query = ops.firstElementChild(child(root, S2, "Question"));
            Element ent = ops.appendElementByExpandedName(resp, S2, "s2", "Entitlement");
            text(ent, S2, "s2", "ID", "uuid:" + UUID.randomUUID());
            text(ent, S2, "s2", "Date", ops.formatISODate(new Date()));
            text(ent, S2, "s2", "Issuer", "x509dn:" + cert.getSubjectX500Principal().getName());
            Element audiences = child(na, S2, "Audiences");
            if (audiences != null) {
                text(ent, S2, "s2", "Audiences", ops.stringValueOfNode(audiences));
            }
            Element validity = ops.appendElementByExpandedName(ent, S2, "s2", "ValidityInterval");
            text(validity, S2, "s2", "NotBefore", ops.formatISODate(new Date()));
            text(validity, S2, "s2", "NotAfter", ops.formatISODate(System.currentTimeMillis() + 3600000L));
            answerQuery(ops.appendElementByExpandedName(ent, S2, "s2", "AzData"), query, keys);
        } catch (Exception e) {
            error = e.getMessage();
            Element ent = child(resp, S2, "Entitlement");
            if (ent != null) {
                resp.removeChild(ent);
            }
        }
        Element answer = ops.appendElementByExpandedName(resp, S2, "s2", "Answer");
        text(answer, S2, "s2", "Result", error == null ? "Success" : "Failure");
        if (error != null) {
            text(answer, S2, "s2", "ErrorInfo", error);
        }
        return new Signer(doc, keys.getPrivate(), cert).sign(new XPath("/*"), false);
    }

    /** Appends the AzData answer (ems:Dictionary, ems:Profile or ems:CompoundData) of one query. */
    private void answerQuery(Element parent, Element query, Map keys) {
        String id = query.getAttribute("id");
        Element out;
        if (ops.matchName(query, EMS, "DictionaryQuery")) {
            out = ops.appendElementByExpandedName(parent, EMS, "ems", "Dictionary");
            Element dict = child(data, null, "dictionary");
            for (Element a = ops.firstElementChild(dict); a != null; a = ops.nextElementSibling(a)) {
                ops.graft(out, a);
            }
        } else if (ops.matchName(query, EMS, "CompoundQuery")) {
            out = ops.appendElementByExpandedName(parent, EMS, "ems", "CompoundData");
            for (Element q = ops.firstElementChild(query); q != null; q = ops.nextElementSibling(q)) {
                answerQuery(out, q, keys);
            }
        } else {
            Element names = query;
            if (ops.matchName(query, EMS, "ComplexQuery")) {
                keys = new HashMap(keys);
                for (Element a = ops.firstElementChild(child(query, EMS, "Parameters")); a != null;
                     a = ops.nextElementSibling(a)) {
                    keys.put(ops.stringValueOfNode(child(a, EMS, "Name")),
                             ops.stringValueOfNode(child(a, EMS, "Value")));
                }
                names = child(query, EMS, "Respond");
            } else if (!ops.matchName(query, EMS, "ProfileQuery")) {
                throw new IllegalArgumentException("unknown query " + query.getLocalName());
            }
            Element subject = findSubject(keys);
            out = ops.appendElementByExpandedName(parent, EMS, "ems", "Profile");
            for (Element n = ops.firstElementChild(names); n != null; n = ops.nextElementSibling(n)) {
                String name = ops.stringValueOfNode(n);
                Element attr = ops.appendElementByExpandedName(out, EMS, "ems", "Attribute");
                text(attr, EMS, "ems", "Name", name);
                Element value = null;
                for (Element v = ops.firstElementChild(subject); v != null; v = ops.nextElementSibling(v)) {
                    if (name.equals(v.getAttribute("name"))) {
                        value = v;
                    }
                }
                if (value == null) {
                    text(attr, EMS, "ems", "Error", "No such attribute: " + name);
                    continue;
                }
                Element target = ops.appendElementByExpandedName(attr, EMS, "ems", "Value");
                Element nested = ops.firstElementChild(value);
                if (nested != null) {
                    ops.graft(target, nested);
                } else {
                    target.appendChild(target.getOwnerDocument().createTextNode(ops.stringValueOfNode(value)));
                }
            }
        }
        if (id.length() > 0) {
            out.setAttribute("id", id);
        }
    }

    /** Finds the business or healthcare record that the query keys name. */
    private Element findSubject(Map keys) {
        X500Principal subject = null;
        if (keys.get("subjectCert") != null) {
            try {
                X509Certificate c = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.decode((String) keys.get("subjectCert"))));
                subject = c.getSubjectX500Principal();
            } catch (Exception e) {
                throw new IllegalArgumentException("bad subject certificate");
            }
        }
        for (Element r = ops.firstElementChild(data); r != null; r = ops.nextElementSibling(r)) {
            if ("business".equals(r.getLocalName()) && keys.get("DUNSNumber") != null) {
                if (r.getAttribute("DUNSNumber").equals(keys.get("DUNSNumber"))
                    && (keys.get("countryCode") == null || r.getAttribute("countryCode").equals(keys.get("countryCode")))) {
                    return r;
                }
            } else if ("healthcare".equals(r.getLocalName())) {
                if (r.getAttribute("healthCareID").equals(keys.get("healthCareID"))
                    || new X500Principal(r.getAttribute("subject")).equals(subject)) {
                    return r;
                }
            }
        }
        throw new IllegalArgumentException("No profile found for " + keys.keySet());
    }

    private static Element text(Node parent, String ns, String prefix, String local, String value) {
        Element e = ops.appendElementByExpandedName(parent, ns, prefix, local);
        e.appendChild(ops.document(parent).createTextNode(value));
        return e;
    }
}
