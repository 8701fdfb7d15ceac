/*
 * Builds an RSA key and a self-signed certificate with the JDK keytool in a temporary PKCS12
 * store, then puts them into an XmlKeyStore. The private key goes under two aliases, and the
 * certificate is also added as a separate trusted entry. The store is published as XML, parsed
 * back with fromXml and checked. Each alias must give the same private key and certificate when
 * opened with the same DESede key, and the extra entry must read as trusted.
 */
package com.fentelor.xkms.tools.elements;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;
import javax.crypto.KeyGenerator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.resource.ResourceFactory;

public class XmlKeyStoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void keysAndCertificatesSurviveToXmlAndBack() throws Exception {
        File p12 = new File(tmp.getRoot(), "ks.p12");
        // keytool is found under java.home, so the test uses the running JDK; inheritIO sends its
        // output to the test log.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-keystore", p12.getPath(), "-storepass", "secret", "-alias", "k", "-keyalg", "RSA", "-dname", "CN=Test")
            .inheritIO().start();
        // Exit code 0 means keytool created the store; otherwise the test stops here.
        assertEquals(0, p.waitFor());
        KeyStore jks = KeyStore.getInstance("PKCS12");
        jks.load(new FileInputStream(p12), "secret".toCharArray());
        PrivateKey pk = (PrivateKey) jks.getKey("k", "secret".toCharArray());
        X509Certificate cert = (X509Certificate) jks.getCertificate("k");
        // The same DESede key passed to addKey must be passed to getKeyAndCert to get the private
        // key back.
        Key k = KeyGenerator.getInstance("DESede").generateKey();

        XmlKeyStore store = new XmlKeyStore(null);
        // Both aliases in the vector share one entry with the same key and certificate chain.
        store.addKey(new Vector(Arrays.asList("me", "me2")), pk, k, new X509Certificate[] {cert});
        store.addCertificate("ca", cert);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Publishing in format 1 gives the bytes that fromXml reads back through a DOMCursor.
        ResourceFactory.getXMLResource().publish(store.toXml().getDocument(), out, 1);
        XmlKeyStore back = XmlKeyStore.fromXml(new DOMCursor(
            ResourceFactory.getXMLResource().parseXML(new ByteArrayInputStream(out.toByteArray()))));

        for (String alias : new String[] {"me", "me2"}) {
            // The returned map holds the private key under "key" and the certificate under "cert".
            Map m = back.getKeyAndCert(alias, k);
            assertArrayEquals(pk.getEncoded(), ((Key) m.get("key")).getEncoded());
            assertEquals(cert, m.get("cert"));
        }
        // The certificate added with addCertificate must be reported as trusted and returned under
        // its alias.
        assertTrue(back.isTrustedCert("ca"));
        assertEquals(cert, back.getCertificate("ca"));
    }
}
