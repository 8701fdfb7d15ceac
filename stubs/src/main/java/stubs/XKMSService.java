/*
 * STAND-IN for the remote XKMS trust service (key registration, validation and revocation,
 * XKMS 2001-01-20 messages over HTTP), which cannot be had here. It is not the real service: it
 * keeps key bindings in memory and exists so that com.fentelor.xkms.client and the RegKeyTool
 * can run.
 *
 * Usage: java -cp 'target/classes:target/lib/*' stubs.XKMSService PORT OUTDIR SHAREDSECRET
 *
 * It listens on 127.0.0.1:PORT (0 picks a free port), makes its signing key and a test CA
 * certificate at start and writes the public key (DER SubjectPublicKeyInfo) as
 * OUTDIR/com/fentelor/xkms/client/XKMSVerifyingKey.dat, which the client's classpath then holds.
 * No private key is written. Requests come bare or in a SOAP envelope and are answered the same way:
 * - Register: checks the KeyBindingAuth (HMAC with the shared secret, or the signature of a
 *   registration authority whose certificate this CA issued and which is still valid) and the
 *   ProofOfPossession, issues an X.509 certificate and keeps the binding with its PassPhrase value;
 * - Revoke (Register with Status Invalid): checks the PassPhrase and marks the binding Invalid;
 * - Validate: finds the binding by key, by name or by issuer_serial and answers Valid or Invalid.
 * Every answer is signed as the last child of its root.
 */
package stubs;

import com.fentelor.datatypes.Base64;
import com.fentelor.definitions.XKMSDefinitions;
import com.fentelor.digsig.keys.X509Data;
import com.fentelor.digsig.keys.XKeyInfo;
import com.fentelor.digsig.keys.XRSAKeyValue;
import com.fentelor.xkms.client.XKMSAuthInfo;
import com.fentelor.xmlsig.HMACKey;
import com.fentelor.xmlsig.Signer;
import com.fentelor.xmlsig.Verifier;
import com.fentelor.xmlsig.VerifyingKey;
import com.fentelor.xpath.XPath;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XKMSService extends XmlService {

    static final String X = "http://www.xkms.org/schema/xkms-2001-01-20";
    static final String DS = "http://www.w3.org/2000/09/xmldsig#";
    static final String HMAC_SHA1 = "http://www.w3.org/2000/09/xmldsig#hmac-sha1";
    static final String[] NS = {"k", X, "ds", DS};


    /** One registered key. */
    static class Binding {
        String keyName, passPhrase;
        PublicKey key;
        X509Certificate cert;
        String issuerSerial;
        Date revoked;
    }

    private final byte[] authKey;
    private final KeyPair keys;
    private final X509Certificate caCert;
    private final X500Name caName = new X500Name("CN=XKMS Stand-in Test CA,O=Security stubs");
    private final List bindings = new ArrayList();

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: stubs.XKMSService PORT OUTDIR SHAREDSECRET");
            System.exit(2);
        }
        XKMSService service = new XKMSService(new File(args[1]), args[2]);
        System.out.println("XKMS service stand-in on 127.0.0.1:" + service.start(Integer.parseInt(args[0])));
    }

    public XKMSService(File outDir, String sharedSecret) throws Exception {
        authKey = new HMACKey(XKMSDefinitions.AUTH_HMAC_KEY).signData(
            utf(new XKMSAuthInfo(null, sharedSecret).getSharedSecret()));
        keys = newKeyPair();
        caCert = issue(caName, keys.getPublic());
        File trust = new File(outDir, "com/fentelor/xkms/client/XKMSVerifyingKey.dat");
        trust.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(trust)) {
            out.write(keys.getPublic().getEncoded());
        }
    }

    /** Answers one Register (register or revoke) or Validate request, signed. */
    synchronized Document answer(Document request) throws Exception {
        Element root = request.getDocumentElement();
        boolean validate = ops.matchName(root, X, "Validate");
        Element binding = child(root, X, validate ? "Query" : "Prototype");
        Document doc = xml.createDocument();
        Element result = ops.appendElementByExpandedName(doc, X, "k", validate ? "ValidateResult" : "RegisterResult");
        Element resultCode = text(result, "Result", "Success");
        Element kb = ops.appendElementByExpandedName(
            ops.appendElementByExpandedName(result, X, "k", "Answer"), X, "k", "KeyBinding");
        text(kb, "TransactionID", binding == null ? "" : value(child(binding, X, "TransactionID")));
        try {
            if (binding == null || !(validate || ops.matchName(root, X, "Register"))) {
                throw new XKMSFault("Failure", "NotSupported", "unknown request " + root.getLocalName());
            }
            XKeyInfo kinfo = new XKeyInfo(child(binding, DS, "KeyInfo"));
            PublicKey key = kinfo.getKeyValue() == null ? null : kinfo.getAsPublicKey();
            String status = value(child(binding, X, "Status"));
            Binding b;
            if (validate) {
                b = find(kinfo.getKeyName(), key);
            } else if ("Valid".equals(status)) {
                b = register(request, binding, kinfo.getKeyName(), key);
            } else if ("Invalid".equals(status)) {
                b = find(kinfo.getKeyName(), key);
                if (!Arrays.equals(Base64.decode(b.passPhrase),
                        new HMACKey(XKMSDefinitions.PASS_REGISTER_HMAC_KEY).signData(Base64.decode(value(child(binding, X, "PassPhrase")))))) {
                    throw new XKMSFault("Failure", "AuthenticationFailed", "wrong pass phrase");
                }
                if (b.revoked == null) b.revoked = new Date();
            } else {
                throw new XKMSFault("Failure", "NotSupported", "Status " + status + " is not supported");
            }
            text(kb, "Status", b.revoked == null ? "Valid" : "Invalid");
            XKeyInfo out = new XKeyInfo(doc);
            out.setKeyName(validate && kinfo.getKeyName() != null ? kinfo.getKeyName() : b.keyName);
            out.setKeyValue(new XRSAKeyValue(doc, (RSAPublicKey) b.key));
            out.addX509(new X509Data(b.cert, X509Data.FLAG_USE_X509CERTIFICATE));
            out.addX509(new X509Data(caCert, X509Data.FLAG_USE_X509CERTIFICATE));
            kb.appendChild(out.getElement());
            Element interval = ops.appendElementByExpandedName(kb, X, "k", "ValidityInterval");
            text(interval, "NotBefore", isoDate(b.cert.getNotBefore()));
            text(interval, "NotAfter", isoDate(b.revoked != null ? b.revoked : b.cert.getNotAfter()));
        } catch (XKMSFault f) {
            resultCode.getFirstChild().setNodeValue(f.result);
            text(result, "ErrorInfo", "").setAttribute("errorCode", f.code);
            text(result, "ErrorDescription", f.getMessage());
        }
        return new Signer(doc, keys.getPrivate(), keys.getPublic()).sign(new XPath("/*"), false);
    }

    /** Checks the authentication and the proof of possession, issues the certificate, keeps the binding. */
    private Binding register(Document request, Element prototype, String keyName, PublicKey key) throws Exception {
        if (key == null) {
            throw new XKMSFault("Failure", "NotSupported", "the service does not make keys");
        }
        if (!signedBy(request, "/k:Register/k:AuthInfo/k:AuthUserInfo/k:ProofOfPossession/ds:Signature", prototype, key)) {
            throw new XKMSFault("Failure", "ProofOfPossessionFailed", "proof of possession does not verify");
        }
        String auth = "/k:Register/k:AuthInfo/k:AuthUserInfo/k:KeyBindingAuth/ds:Signature";
        Element sig = ops.firstElementChild(child(child(child(request.getDocumentElement(), X, "AuthInfo"),
            X, "AuthUserInfo"), X, "KeyBindingAuth"));
        Element method = sig == null ? null : child(child(sig, DS, "SignedInfo"), DS, "SignatureMethod");
        boolean ok;
        if (method != null && HMAC_SHA1.equals(method.getAttribute("Algorithm"))) {
            ok = signedBy(request, auth, prototype, new HMACVerifyingKey(authKey));
        } else {
            X509Certificate ra = sig == null ? null : new Verifier(request, new XPath(auth, NS)).getCertificate();
            Binding raBinding = null;
            for (int i = 0; ra != null && i < bindings.size(); i++) {
                Binding b = (Binding) bindings.get(i);
                if (b.revoked == null && b.cert.equals(ra)) raBinding = b;
            }
            ok = raBinding != null && signedBy(request, auth, prototype, ra.getPublicKey());
        }
        if (!ok) {
            throw new XKMSFault("Failure", "AuthenticationFailed", "KeyBindingAuth does not verify");
        }
        Binding b = new Binding();
        b.keyName = keyName;
        b.key = key;
        b.passPhrase = value(child(prototype, X, "PassPhrase"));
        X500NameBuilder subject = new X500NameBuilder(BCStyle.INSTANCE);
        String[][] fields = {{"company", "O"}, {"org_unit", "OU"}, {"locality", "L"}, {"state", "ST"},
            {"country", "C"}, {"mail_email", "E"}, {"jurisdiction", "CN"}};
        String query = keyName == null || keyName.indexOf('?') < 0 ? "" : keyName.substring(keyName.indexOf('?') + 1);
        for (String pair : query.split("&")) {
            for (String[] f : fields) {
                if (pair.startsWith(f[0] + "=")) subject.addRDN(BCStyle.INSTANCE.attrNameToOID(f[1]), pair.substring(f[0].length() + 1));
            }
        }
        b.cert = issue(subject.build(), key);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(b.cert.getIssuerX500Principal().getEncoded());
        b.issuerSerial = String.format("%032x", new BigInteger(1, md5.digest(b.cert.getSerialNumber().toByteArray())));
        bindings.add(b);
        return b;
    }

    /** The latest binding with this key, or with this name or issuer_serial. */
    private Binding find(String keyName, PublicKey key) throws XKMSFault {
        for (int i = bindings.size() - 1; i >= 0; i--) {
            Binding b = (Binding) bindings.get(i);
            if (key != null ? Arrays.equals(key.getEncoded(), b.key.getEncoded())
                    : keyName != null && (keyName.equals(b.keyName) || keyName.endsWith("?issuer_serial=" + b.issuerSerial))) {
                return b;
            }
        }
        throw new XKMSFault("NoMatch", "NoMatch", "no key binding for " + (key != null ? "the key" : keyName));
    }

    /** Verifies the signature at sigPath with key and checks that it covers the Prototype or Query. */
    private static boolean signedBy(Document doc, String sigPath, Element target, Object key) throws Exception {
        XPath path = new XPath(sigPath, NS);
        Verifier v;
        try {
            v = new Verifier(doc, path);
        } catch (Exception noSignature) {
            return false;
        }
        if (!(key instanceof PublicKey ? v.verify((PublicKey) key) : v.verify((VerifyingKey) key))) {
            return false;
        }
        Element[] refs = v.getReferencedElements();
        for (int i = 0; refs != null && i < refs.length; i++) {
            if (refs[i] == target) return true;
        }
        return false;
    }

    private X509Certificate issue(X500Name subject, PublicKey key) throws Exception {
        long now = System.currentTimeMillis();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
            caName, BigInteger.valueOf(now).shiftLeft(8).add(BigInteger.valueOf(bindings.size() & 0xff)),
            new Date(now - 60000), new Date(now + 86400000L * 365), subject, key)
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    /** Checks HMAC-SHA1 signatures (KeyBindingAuth) with the key derived from the shared secret. */
    static class HMACVerifyingKey implements VerifyingKey {
        private final byte[] key;

        HMACVerifyingKey(byte[] key) {
            this.key = key;
        }

        public String getAlgorithmUri() {
            return HMAC_SHA1;
        }

        public void readKeyInfo(Element element) {
        }

        public void writeKeyInfo(Element element) {
        }

        public boolean verifySignature(byte[] canon, byte[] sigData) {
            return MessageDigest.isEqual(new HMACKey(key).signData(canon), sigData);
        }
    }

    /** A failed request: its Result, ErrorInfo errorCode and ErrorDescription. */
    static class XKMSFault extends Exception {
        final String result, code;

        XKMSFault(String result, String code, String description) {
            super(description);
            this.result = result;
            this.code = code;
        }
    }

    /** writeUTF bytes without the 2 length bytes. */
    static byte[] utf(String s) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF(s);
        return Arrays.copyOfRange(bytes.toByteArray(), 2, bytes.size());
    }

    static String isoDate(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(date);
    }

    private static String value(Element e) throws XKMSFault {
        if (e == null) throw new XKMSFault("Failure", "MalformedRequest", "missing element");
        return ops.stringValueOfNode(e).trim();
    }

    private static Element text(Node parent, String local, String value) {
        Element e = ops.appendElementByExpandedName(parent, X, "k", local);
        e.appendChild(ops.document(parent).createTextNode(value));
        return e;
    }
}
