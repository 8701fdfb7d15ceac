/*
 * Runs profile queries end to end against the ProfileService class from the stubs package, loaded
 * with stubs/profile-data.xml. The tests cover the business service, the healthcare service,
 * complex and compound queries sent through ProfileRequest, and refusal of plain HTTP and of an
 * untrusted reply signer. start launches the HTTPS service once, loads the trust store the service
 * writes into the test classes directory and installs it as the default for HttpsURLConnection, so
 * later connections trust that service. transport signs each request with a generated client key
 * pair and self-signed certificate and turns on schema validation both ways.
 */
package com.fentelor.profile;

import static org.junit.Assert.*;

import com.fentelor.messaging.InsecureTransportException;
import com.fentelor.messaging.XmlMessageException;
import com.fentelor.messaging.XmlTransportNaked;
import com.fentelor.messaging.XmlTransportSOAP;
import com.fentelor.profile.business.BusinessProfileService;
import com.fentelor.profile.healthcare.BasicProfile;
import com.fentelor.profile.healthcare.HealthcareProfile;
import com.fentelor.profile.healthcare.HealthcareProfileService;
import com.fentelor.profile.healthcare.PremiumProfile;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ProfileService;

/** Profile queries end to end against the stand-in profile service on 127.0.0.1 over https. */
public class ProfileServiceTest {

    static ProfileService service;
    static URL url;
    static KeyPair clientKeys;
    static X509Certificate clientCert;

    @BeforeClass
    public static void start() throws Exception {
        // the stand-in writes its trust point where this test's classpath holds it
        File classes = new File(ProfileServiceTest.class.getResource("/").toURI());
        service = new ProfileService(new File("stubs/profile-data.xml"), classes);
        KeyStore trust = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(new File(classes, "profile-service.jks"))) {
            // Without a password the store is loaded without checking its integrity, which is
            // enough to read trusted certificates.
            trust.load(in, null);
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(trust);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        // This sets the default for every HttpsURLConnection created later in the JVM, not only
        // for this test.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Port 0 lets the service pick a free port, and start returns the port that goes into the
        // URL.
        url = new URL("https://127.0.0.1:" + service.start(0, true) + "/profile");
        clientKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        clientCert = certificate("CN=Dana Doctor,O=General Clinic,C=US", clientKeys);
    }

    @AfterClass
    public static void stop() {
        service.stop();
    }

    /**
     * Builds a self-signed certificate with the same name as issuer and subject and serial 1,
     * valid from one minute ago (60000 ms) to one hour ahead (3600000 ms), so it is already valid
     * when made.
     */
    static X509Certificate certificate(String dn, KeyPair keys) throws Exception {
        X500Principal name = new X500Principal(dn);
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
            name, BigInteger.ONE, new Date(System.currentTimeMillis() - 60000),
            new Date(System.currentTimeMillis() + 3600000), name, keys.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    /**
     * Each call builds a new transport that signs with the client key and validates requests and
     * responses against the schema.
     */
    static XmlTransportNaked transport(URL target) {
        XmlTransportNaked transport = new XmlTransportNaked(target);
        transport.setSigningPrivateKey(clientKeys.getPrivate());
        transport.setSigningCertificate(clientCert);
        transport.setRequestSchemaValidation(true);
        transport.setResponseSchemaValidation(true);
        return transport;
    }

    @Test
    public void businessDictionaryProfileAndUnknownDuns() throws Exception {
        BusinessProfileService biz = new BusinessProfileService(transport(url));
        assertTrue(biz.getDictionary().getAttributes().containsKey("PostalCode"));
        // The business profile is looked up by DUNS number and country, and only the named
        // attributes come back.
        Map profile = biz.getProfile("123456789", "US", new String[] {"orgName", "City"});
        assertEquals("Acme Widgets Inc.", profile.get("orgName"));
        assertEquals("Springfield", profile.get("City"));
        try {
            // A DUNS number with no profile fails with UnsuccessfulRequestException whose message
            // says no profile was found.
            biz.getProfile("999", null, new String[] {"orgName"});
            fail("unknown DUNS answered");
        } catch (UnsuccessfulRequestException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("No profile found"));
        }
    }

    @Test
    public void healthcareBasicPremiumAndNamedProfiles() throws Exception {
        HealthcareProfileService hc = new HealthcareProfileService(transport(url));
        BasicProfile basic = hc.getBasicProfile("HC-1001");
        assertEquals("Dana", basic.getFirstName());
        assertEquals("Physician", basic.getSubjectType());
        assertEquals(2, basic.getLicenses().length);
        assertTrue(basic.getIssuer("ZD").getLicenses()[0].hasSanctions());
        assertNotNull(basic.getDateOfBirth());
        // The premium profile is looked up by the client certificate instead of a healthcare ID.
        PremiumProfile premium = hc.getPremiumProfile(clientCert);
        assertEquals("ME-998877", premium.getMENumber());
        assertEquals("Oakland", premium.getPracticeAddress().getCity());
        assertTrue(premium.hasSanctions());
        HealthcareProfile named = hc.getProfile("HC-1001", HealthcareProfile.PROFILE_BASIC);
        assertEquals("HC-1001", named.getHealthcareID());
        assertNotNull(named.getAttribute(HealthcareProfile.PROFILE_BASIC));
    }

    @Test
    public void complexAndCompoundQueries() throws Exception {
        // The requestor entity carries the client certificate's encoded bytes, and the certificate
        // also goes into the assertion itself.
        ProfileNameAssertion na = new ProfileNameAssertion(
            new ProfileEntity("Requestor", clientCert.getEncoded()), "http://ems.fentelor.com/tpms", clientCert);
        // The complex query has ID c1, selects by DUNSNumber, and asks only for PostalCode; the
        // returned data carries the same ID.
        ProfileComplexQuery complex = new ProfileComplexQuery("c1",
            Collections.singletonMap("DUNSNumber", "123456789"), Collections.singleton("PostalCode"));
        ProfileResponse resp = new ProfileRequest(na, complex).sendRequest(transport(url));
        ProfileAttributeData data = (ProfileAttributeData) resp.getEntitlement().getAzData();
        assertEquals("12345", ((ProfileAttribute) data.getAttributes().get("PostalCode")).getValue());
        assertEquals("c1", data.getID());

        // The compound query groups the complex query with a dictionary query, and the reply holds
        // one component per query, keyed by ID.
        ProfileCompoundQuery compound = new ProfileCompoundQuery("all", new HashSet(Arrays.asList(
            complex, new ProfileDictionaryQuery(null))));
        resp = new ProfileRequest(na, compound).sendRequest(transport(url));
        Map parts = ((ProfileCompoundData) resp.getEntitlement().getAzData()).getComponents();
        assertEquals(2, parts.size());
        assertTrue(parts.get("c1") instanceof ProfileAttributeData);
    }

    @Test
    public void untrustedSignerAndInsecureTransportRefused() throws Exception {
        // This second service writes its trust point to a temporary directory off the classpath,
        // so its reply signer is not trusted.
        File elsewhere = Files.createTempDirectory("untrusted").toFile();
        ProfileService stranger = new ProfileService(new File("stubs/profile-data.xml"), elsewhere);
        URL strangerUrl = new URL("http://127.0.0.1:" + stranger.start(0, false) + "/profile");
        try {
            BusinessProfileService biz = new BusinessProfileService(transport(strangerUrl));
            try {
                // The default checks reject the plain http URL with InsecureTransportException.
                biz.getDictionary();
                fail("plain http accepted");
            } catch (InsecureTransportException e) {
            }
            ProfileRequest req = new ProfileRequest(new ProfileNameAssertion(
                new ProfileEntity("Requestor", clientCert.getEncoded()), "http://ems.fentelor.com/tpms",
                clientCert), new ProfileDictionaryQuery(null));
            // An empty checkTransport lets the http exchange go ahead, so the only check left to
            // fail is trust in the reply's signer.
            req.setProvider(new ProfileProvider() {
                public void checkTransport(com.fentelor.messaging.XmlTransport t,
                                           com.fentelor.messaging.XmlRequest r) {
                }
            });
            try {
                // An anonymous subclass with an instance initializer sets the signing key and
                // certificate on a SOAP transport.
                req.sendRequest(new XmlTransportSOAP(strangerUrl) {{
                    setSigningPrivateKey(clientKeys.getPrivate());
                    setSigningCertificate(clientCert);
                }});
                fail("reply of an untrusted signer accepted");
            } catch (XmlMessageException e) {
                // The trust failure is found by name in the exception's text rather than by its
                // type.
                assertTrue(e.toString(), e.toString().contains("TrustVerificationException"));
            }
        } finally {
            // The second service is stopped even when an assertion fails.
            stranger.stop();
        }
    }
}
