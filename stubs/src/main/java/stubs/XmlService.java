/*
 * Part of the STAND-INS for the remote services (stubs.XKMSService, stubs.SAMLAuthority,
 * stubs.ProfileService), not of the product: the HTTP side they share. It listens on 127.0.0.1,
 * answers each POSTed XML document, bare or in a SOAP 1.1 envelope, the same way it came, with
 * status 200, and makes the self-signed certificates and JKS trust points the stand-ins hand out.
 */
package stubs;

import com.fentelor.messaging.SOAPMessage;
import com.fentelor.resource.DOMOperations;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.resource.XMLResource;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

abstract class XmlService {

    static final XMLResource xml = ResourceFactory.getXMLResource();
    static final DOMOperations ops = DOMOperations.getInstance();

    private HttpServer server;

    /** Answers one request (the payload, when it came in a SOAP envelope). */
    abstract Document answer(Document request) throws Exception;

    /** Starts the service on 127.0.0.1; port 0 picks a free one. Returns the port. */
    public int start(int port) throws Exception {
        return start(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
    }

    int start(HttpServer s) {
        server = s;
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) {
        try {
            Document request = xml.parseXML(exchange.getRequestBody(), false);
            Document reply = answer(SOAPMessage.unwrap(request));
            if (SOAPMessage.isSOAPMessage(request)) {
                reply = SOAPMessage.wrap(reply);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            xml.publish(reply, bytes);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.size());
            try (OutputStream out = exchange.getResponseBody()) {
                bytes.writeTo(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        }
        exchange.close();
    }

    static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        return kpg.generateKeyPair();
    }

    /** A self-signed certificate for 127.0.0.1, valid for a year. */
    static X509Certificate selfSigned(String dn, KeyPair keys) throws Exception {
        X500Name name = new X500Name(dn);
        long now = System.currentTimeMillis();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
            name, BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 86400000L * 365),
            name, keys.getPublic()).addExtension(Extension.subjectAlternativeName, false,
            new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1"))).build(
            new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    /** Writes the certificate as the one entry of a JKS file (password "changeit"). */
    static void writeTrustPoint(File file, X509Certificate cert) throws Exception {
        file.getParentFile().mkdirs();
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(null, null);
        ks.setCertificateEntry("stand-in", cert);
        try (FileOutputStream out = new FileOutputStream(file)) {
            ks.store(out, "changeit".toCharArray());
        }
    }

    /** The first child element of that name (ns null: any namespace), or null. */
    static Element child(Element parent, String ns, String local) {
        for (Element e = parent == null ? null : ops.firstElementChild(parent); e != null; e = ops.nextElementSibling(e)) {
            if (ns == null ? local.equals(e.getLocalName()) : ops.matchName(e, ns, local)) {
                return e;
            }
        }
        return null;
    }
}
