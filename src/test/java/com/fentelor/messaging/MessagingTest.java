/*
 * Drives the messaging transports against JDK HttpServer and HttpsServer instances on 127.0.0.1.
 * The cases cover the SendXML tool with and without SOAP, SOAP faults under status 200 and 500,
 * TLS with client authentication and trust checks, signed requests with verified replies, and SOAP
 * message security with signing and encryption both ways. makeKeys builds one PKCS12 store with
 * keytool before any test runs. serve installs a handler that passes each request body to an
 * Answer, and stop shuts the server down after each test. Trust is set for each case with
 * trusting, so the same exchange runs once with the right trust point and once with the wrong one
 * to check the refusal.
 */
package com.fentelor.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fentelor.messaging.tools.SendXML;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.resource.XMLResource;
import com.fentelor.xmlsig.KeyInfo;
import com.fentelor.xmlsig.Signer;
import com.fentelor.xmlsig.SigningKeyFactory;
import com.fentelor.xmlsig.Verifier;
import com.fentelor.xpath.XPath;
import com.fentelor.xpath.XPathException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xmltrustcenter.verifier.TrustVerificationException;
import org.xmltrustcenter.verifier.TrustVerifier;
import org.xmltrustcenter.verifier.X509TrustVerifier;

/**
 * Exchanges with HTTP/HTTPS servers on 127.0.0.1. Keys made at start by keytool:
 * "server" (self-signed, for 127.0.0.1), "ca" and "leaf" (issued by ca; the client).
 */
public class MessagingTest {

    private static final char[] PW = "secret".toCharArray();
    private static final XMLResource xmlres = ResourceFactory.getXMLResource();
    private static KeyStore keys;

    /** What the server answers to a request body. */
    private interface Answer { String reply(HttpExchange ex, String body) throws Exception; }

    private HttpServer server;
    /**
     * The status the handler sends on success; a test may change it between requests, and each
     * test gets a fresh instance starting at 200.
     */
    private int status = 200;

    @BeforeClass
    public static void makeKeys() throws Exception {
        String dir = Files.createTempDirectory("messaging").toString();
        String store = dir + "/keys.p12";
        keytool(store, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=server", "-ext", "san=ip:127.0.0.1");
        // bc:c marks ca as a certificate authority, so it can issue leaf's certificate.
        keytool(store, "-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-dname", "CN=ca", "-ext", "bc:c");
        keytool(store, "-genkeypair", "-alias", "leaf", "-keyalg", "RSA", "-dname", "CN=leaf");
        // leaf starts self-signed; its certificate request is signed by ca, and importing the
        // reply under the same alias replaces leaf's chain with one issued by ca.
        keytool(store, "-certreq", "-alias", "leaf", "-file", dir + "/leaf.csr");
        keytool(store, "-gencert", "-alias", "ca", "-infile", dir + "/leaf.csr", "-outfile", dir + "/leaf.cer");
        keytool(store, "-importcert", "-alias", "leaf", "-file", dir + "/leaf.cer", "-noprompt");
        keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PW);
        }
    }

    /**
     * Runs keytool from the running JDK; the store password "secret" must match PW, which is used
     * to load the store and its keys.
     */
    private static void keytool(String store, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool",
                                                         "-keystore", store, "-storepass", "secret"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Draining the merged output before waitFor keeps the process from blocking on a full
        // pipe; a nonzero exit code fails the test.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
    }

    private static X509Certificate cert(String alias) throws Exception {
        return (X509Certificate)keys.getCertificate(alias);
    }

    private static PrivateKey key(String alias) throws Exception {
        return (PrivateKey)keys.getKey(alias, PW);
    }

    /** A trust verifier whose trust points are the certificates of the given aliases. */
    private static TrustVerifier trusting(String... aliases) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loading from null gives an empty store to fill with trusted certificates.
        ks.load(null, null);
        for (String alias : aliases)
            ks.setCertificateEntry(alias, cert(alias));
        return new X509TrustVerifier(ks);
    }

    private static Document parse(String xml) throws Exception {
        return xmlres.parseXML(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), false);
    }

    private static String text(Document doc) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        xmlres.publish(doc, out);
        return out.toString("UTF-8");
    }

    /**
     * Keeps the server in a field so stop can shut it down after the test, and returns a URL for
     * the server's scheme and the port it was given.
     */
    private URL serve(HttpServer s, Answer answer) throws Exception {
        server = s;
        server.createContext("/", ex -> {
            try {
                // Reads the whole request body as UTF-8 and lets the Answer build the reply text.
                byte[] reply = answer.reply(ex, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                                     .getBytes(StandardCharsets.UTF_8);
                // The fault test reads this header back under a lowercase name.
                ex.getResponseHeaders().set("X-Test", "yes");
                ex.sendResponseHeaders(status, reply.length);
                ex.getResponseBody().write(reply);
            } catch (Exception e) {
                // Any exception from an Answer, including a failed check, becomes status 400 with
                // no body, which the client sees as a failed request.
                ex.sendResponseHeaders(400, -1);
            }
            ex.close();
        });
        server.start();
        String scheme = server instanceof HttpsServer ? "https" : "http";
        // The handler is bound at "/", so the "/service" path reaches it too.
        return new URL(scheme + "://127.0.0.1:" + server.getAddress().getPort() + "/service");
    }

    private URL serve(Answer answer) throws Exception {
        // Port 0 lets the system pick a free port, which serve reads back from getAddress.
        return serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), answer);
    }

    @After
    public void stop() {
        if (server != null)
            server.stop(0);
    }

    private static String sendXML(String... args) throws Exception {
        // SendXML reads the message from System.in and prints the reply to System.out, so both are
        // swapped and restored in finally even when main throws.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream("<ping xmlns='urn:t'>hi</ping>".getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(buf, true, "UTF-8"));
            SendXML.main(args);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return buf.toString("UTF-8");
    }

    @Test
    public void sendXMLBareAndSOAP() throws Exception {
        List<String> seen = new ArrayList<>();
        URL url = serve((ex, body) -> {
            // Records each request's Content-Type and whether a SOAPAction header came with it;
            // the reply turns "hi" into "ho".
            seen.add(ex.getRequestHeaders().getFirst("Content-Type") + " " + ex.getRequestHeaders().containsKey("SOAPAction"));
            return body.replace("hi", "ho");
        });
        // The pattern allows an optional XML declaration and trailing whitespace around the echoed
        // element.
        assertTrue(sendXML(url.toString()).matches("(?s)(<\\?xml.*\\?>)?<ping xmlns=\"urn:t\">ho</ping>\\s*"));
        assertTrue(sendXML("-soap", url.toString()).matches("(?s)(<\\?xml.*\\?>)?<ping xmlns=\"urn:t\">ho</ping>\\s*"));
        // Both requests are sent as text/xml, and only the -soap call adds SOAPAction.
        assertEquals(Arrays.asList("text/xml false", "text/xml true"), seen);
    }

    @Test
    public void soapFaultWithStatus200And500LoggedOnce() throws Exception {
        URL url = serve((ex, body) -> "<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Body>"
            + "<s:Fault><faultcode>s:Client</faultcode><faultstring>bad request</faultstring></s:Fault></s:Body></s:Envelope>");
        for (int code : new int[] { 200, 500 }) {
            // The same fault body is served first with status 200, then with 500.
            status = code;
            ByteArrayOutputStream log = new ByteArrayOutputStream();
            XmlTransportSOAP transport = new XmlTransportSOAP(url, new PrintStream(log, true, "UTF-8"));
            // Raw response logging is turned on only for the 500 case.
            transport.setLogRawResponse(code == 500);
            transport.sendRequest(new SimpleRequest(parse("<ping/>")));
            assertEquals("s:Client: bad request", String.valueOf(transport.getSOAPResponseFault()));
            // Header lookup ignores case, since the header was set as "X-Test".
            assertEquals("yes", transport.getHTTPResponseHeader("x-test"));
            String logged = log.toString("UTF-8");
            // Each run logs exactly two "message #" markers, one of them the request, whether or
            // not the raw response is logged.
            assertEquals(2, logged.split("message #").length - 1);
            assertTrue(logged.contains("Request message #"));
        }
    }

    @Test
    public void httpsTrustAcceptedAndRefused() throws Exception {
        // the server proves itself with "server" and asks for a client certificate issued by "ca"
        KeyStore serverKeys = KeyStore.getInstance("PKCS12");
        serverKeys.load(null, null);
        // The server proves itself with its self-signed key and trusts ca for client certificates.
        serverKeys.setKeyEntry("server", key("server"), PW, new X509Certificate[] { cert("server") });
        serverKeys.setCertificateEntry("ca", cert("ca"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(serverKeys, PW);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(serverKeys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            public void configure(HttpsParameters params) {
                // Clients must present a certificate, so the transport has to send leaf's key and
                // chain.
                params.setNeedClientAuth(true);
            }
        });
        URL url = serve(https, (ex, body) -> "<pong/>");

        XmlTransportNaked transport = new XmlTransportNaked(url);
        transport.setSigningPrivateKey(key("leaf"));
        transport.setSigningCertificate(cert("leaf"));
        transport.setSSLClientAuthentication(true);
        transport.setSSLTrustVerification(true);
        // The server's certificate is self-signed, so trusting it directly lets the handshake
        // check pass.
        transport.setTrustVerifier(trusting("server"));
        assertEquals("pong", transport.sendRequest(new SimpleRequest(parse("<ping/>"))).getXML().getDocumentElement().getTagName());
        MessageValidity[] validity = transport.getResponseValidity();
        // The first validity entry records the transport-level trust check.
        assertEquals("transport", validity[0].getKind());
        assertTrue(validity[0].isValid());

        // ca did not issue the server's certificate, so the same request now fails with an
        // IOException.
        transport.setTrustVerifier(trusting("ca"));
        assertThrows(IOException.class, () -> transport.sendRequest(new SimpleRequest(parse("<ping/>"))));
    }

    @Test
    public void signedRequestAndVerifiedReply() throws Exception {
        // The server looks for the request signature as the last child, requires a signer named
        // CN=leaf, and signs its reply at the root element with the server key.
        URL url = serve((ex, body) -> {
            Document request = parse(body);
            Verifier verifier = new Verifier(request, MessageProvider.LAST_CHILD_XPATH);
            if (!verifier.verify() || !"CN=leaf".equals(verifier.getCertificate().getSubjectX500Principal().getName()))
                throw new Exception("request signature");
            return text(new Signer(parse("<pong><n>1</n></pong>"), key("server"), cert("server"))
                        .sign(MessageProvider.ROOT_ELEMENT_XPATH, false));
        });
        // The client signs at the root element and looks for the reply signature as the last
        // child, the reverse of the server.
        MessageProvider provider = new MessageProvider() {
            public XPath getRequestSignatureLocation(Document request) {
                return ROOT_ELEMENT_XPATH;
            }
            public XPath getResponseSignatureLocation(Document response) {
                return LAST_CHILD_XPATH;
            }
        };
        XmlTransportNaked transport = new XmlTransportNaked(url);
        transport.setSigningPrivateKey(key("leaf"));
        transport.setSigningCertificate(cert("leaf"));
        transport.setTrustVerifier(trusting("server"));
        SimpleRequest request = new SimpleRequest(parse("<ping/>"));
        request.setProvider(provider);
        transport.sendRequest(request);
        MessageValidity[] validity = transport.getResponseValidity();
        assertEquals("signature", validity[0].getKind());
        assertTrue(validity[0].isValid());

        transport.setTrustVerifier(trusting("ca"));
        // With exceptions allowed, a failed trust check is recorded in getResponseValidity; with
        // them disallowed, the same failure is thrown as XmlMessageException.
        transport.setResponseValidityExceptionsAllowed(true);
        transport.sendRequest(request);
        assertTrue(transport.getResponseValidity()[0].getException() instanceof TrustVerificationException);
        transport.setResponseValidityExceptionsAllowed(false);
        assertThrows(XmlMessageException.class, () -> transport.sendRequest(request));

        // a request that cannot be signed fails with the cause
        request.setProvider(new MessageProvider() {
            public XPath getRequestSignatureLocation(Document request) {
                return new XPath("/nothing");
            }
        });
        assertTrue(assertThrows(XmlMessageException.class, () -> transport.sendRequest(request)).getCause() instanceof XPathException);
    }

    @Test
    public void messageSecurityRoundTrip() throws Exception {
        URL url = serve((ex, body) -> {
            // A request body that still holds the payload in plain text is refused, which shows
            // the client encrypted it.
            if (body.contains("secret payload"))
                throw new Exception("request not encrypted");
            SOAPMessage request = new SOAPMessage(parse(body), null);
            // The server decrypts with its own key and trusts ca, which issued leaf's certificate.
            request.verifyAndDecrypt(trusting("ca"), null, key("server"), null);
            Document payload = SOAPMessage.unwrap(request.getDocument());
            KeyInfo signer = new KeyInfo();
            signer.setCertificate(cert("server"));
            SOAPMessage reply = new SOAPMessage(payload, null);
            // The reply is signed by the server key and encrypted to leaf's public key, so the
            // client can decrypt it with leaf's private key.
            reply.signAndEncrypt(SigningKeyFactory.makeSigningKey(key("server")), signer,
                                 cert("leaf").getPublicKey(), null, null, null, null);
            return text(reply.getDocument());
        });
        XmlTransportSOAP transport = new XmlTransportSOAP(url);
        transport.setMessageSecurity(new MessageSecurity());
        transport.setSigningPrivateKey(key("leaf"));
        transport.setSigningCertificate(cert("leaf"));
        transport.setEncryptingKey(cert("server").getPublicKey());
        transport.setDecryptingKey(key("leaf"));
        transport.setTrustVerifier(trusting("server"));
        Document reply = transport.sendRequest(new SimpleRequest(parse("<ping>secret payload</ping>"))).getXML();
        assertEquals("secret payload", reply.getDocumentElement().getTextContent());

        // ca did not issue the server's certificate, so checking the reply signer fails with
        // TrustVerificationException as the cause.
        transport.setTrustVerifier(trusting("ca"));
        XmlMessageException e = assertThrows(XmlMessageException.class,
            () -> transport.sendRequest(new SimpleRequest(parse("<ping>secret payload</ping>"))));
        assertTrue(e.getCause() instanceof TrustVerificationException);
    }
}
