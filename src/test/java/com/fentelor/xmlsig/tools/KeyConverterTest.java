/*
 * Tests the KeyConverter command-line tool by running main on a temporary input file and capturing
 * standard output. Each conversion into a KeyInfo is chained with its reverse and must give back
 * the exact input bytes. keytool, run as a child process, supplies a real certificate.
 * keyInfoToPublicKey and keyInfoToPrivateKey must throw InvalidKeyException for a KeyInfo that
 * holds only a KeyName.
 */
package com.fentelor.xmlsig.tools;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

import com.fentelor.resource.ResourceFactory;
import com.fentelor.xpath.XPath;

public class KeyConverterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs the tool and returns what it wrote to standard output. */
    private byte[] run(String cmd, byte[] input) throws Exception {
        // Each call gets a new temp file. System.out is restored in finally, so a throwing main
        // does not leave later output captured.
        File in = tmp.newFile();
        Files.write(in.toPath(), input);
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out));
        try {
            KeyConverter.main(new String[] {cmd, in.getPath()});
        } finally {
            System.setOut(old);
        }
        return out.toByteArray();
    }

    @Test
    public void keysAndCertificateRoundTripThroughKeyInfo() throws Exception {
        for (String alg : new String[] {"RSA", "DSA"}) {
            KeyPairGenerator g = KeyPairGenerator.getInstance(alg);
            g.initialize(1024);
            KeyPair k = g.generateKeyPair();
            byte[] pr = k.getPrivate().getEncoded(), pu = k.getPublic().getEncoded();
            // pr2k feeds k2pr and pu2k feeds k2pu, and the DER encodings must match byte for byte,
            // for RSA and DSA alike.
            assertArrayEquals(alg, pr, run("k2pr", run("pr2k", pr)));
            assertArrayEquals(alg, pu, run("k2pu", run("pu2k", pu)));
        }
        File cer = new File(tmp.getRoot(), "c.cer");
        // Both keytool calls share the keystore, password and alias set in keytool(), so the
        // export finds the pair just generated.
        keytool("-genkeypair", "-keyalg", "RSA", "-dname", "CN=Test");
        keytool("-exportcert", "-file", cer.getPath());
        byte[] der = Files.readAllBytes(cer.toPath());
        assertArrayEquals(der, run("k2c", run("c2k", der)));
    }

    @Test
    public void keyInfoWithoutKeyValueIsAnInvalidKey() throws Exception {
        Document doc = ResourceFactory.getXMLResource().parseXML(new StringReader(
            "<ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:KeyName>alice</ds:KeyName></ds:KeyInfo>"), false);
        try {
            KeyConverter.keyInfoToPublicKey(doc, new XPath("/*"));
            fail("a KeyInfo without KeyValue gave a public key");
        } catch (InvalidKeyException e) {
        }
        try {
            KeyConverter.keyInfoToPrivateKey(doc, new XPath("/*"));
            fail("a KeyInfo without KeyValue gave a private key");
        } catch (InvalidKeyException e) {
        }
    }

    private void keytool(String... args) throws Exception {
        List<String> argv = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool",
            "-keystore", new File(tmp.getRoot(), "ks.p12").getPath(), "-storepass", "secret", "-alias", "k"));
        argv.addAll(Arrays.asList(args));
        // This blocks until keytool exits and fails the test on any nonzero exit code.
        assertEquals(0, new ProcessBuilder(argv).inheritIO().start().waitFor());
    }
}
