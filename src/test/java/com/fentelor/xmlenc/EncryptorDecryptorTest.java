/*
 * Round-trip tests for XML encryption. A freshly parsed document is encrypted by an Encryptor and
 * decrypted by a Decryptor, and the result is compared with another fresh parse, so the check is
 * node equality rather than text. The data key is TripleDES, optionally wrapped with an RSA key
 * pair whose KeyInfo name must come back on decryption. A separate test wraps a key on its own and
 * unwraps it again.
 */
package com.fentelor.xmlenc;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import javax.crypto.KeyGenerator;
import org.junit.Test;
import org.w3c.dom.Document;

import com.fentelor.resource.ResourceFactory;
import com.fentelor.xmlsig.KeyInfo;
import com.fentelor.xpath.XPath;

public class EncryptorDecryptorTest {

    /**
     * The encrypted element holds non-ASCII characters, an escaped ampersand, a default namespace
     * and a nested child, so a round trip has to keep encoding, escaping and namespaces intact.
     */
    static final String XML = "<o:order xmlns:o=\"urn:o\" xmlns=\"urn:d\" id=\"7\">"
        + "<o:card type=\"v\">Gr\u00fc\u00dfe &amp; 1234<n>x</n></o:card><note>hi</note></o:order>";
    static final String[] NS = {"o", "urn:o", "d", "urn:d", "xenc", "http://www.w3.org/2001/04/xmlenc#"};
    static final XPath CARD = new XPath("/o:order/o:card", NS);
    static final XPath DATA = new XPath("//xenc:EncryptedData", NS);

    static Document parse() throws Exception {
        return ResourceFactory.getXMLResource().parseXML(new StringReader(XML), false);
    }

    static KeyPair rsa() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        return g.generateKeyPair();
    }

    @Test
    public void encryptedElementsAndContentDecryptToTheSameDocument() throws Exception {
        Key k = KeyGenerator.getInstance("DESede").generateKey();
        KeyPair kek = rsa();
        KeyInfo ki = new KeyInfo();
        ki.setKeyName("bob");
        // There are six modes: odd modes wrap the key with RSA, modes 2 and 3 turn on content
        // encryption, and modes 4 and 5 call useV1_4Encryption. Mode 3, for example, gives withKek
        // true and mode / 2 equal to 1.
        for (int mode = 0; mode < 6; mode++) {
            Document doc = parse();
            boolean withKek = mode % 2 == 1;
            Encryptor e = withKek ? new Encryptor(doc, k, AlgorithmType.TRIPLEDES, kek.getPublic(), AlgorithmType.RSA1_5, ki)
                : new Encryptor(doc, k, AlgorithmType.TRIPLEDES);
            e.setContentEncryption(mode / 2 == 1);
            if (mode / 2 == 2) e.useV1_4Encryption();
            Document enc = e.encrypt(CARD);
            assertFalse(enc.getDocumentElement().getTextContent().contains("Gr\u00fc"));
            Decryptor d = new Decryptor(enc, withKek ? kek.getPrivate() : k, DATA);
            if (withKek) assertEquals("bob", d.getKeyInfo().getKeyName());
            assertTrue("mode " + mode, parse().isEqualNode(d.decrypt()));
        }
        Document doc = parse();
        new Encryptor(doc, k, AlgorithmType.TRIPLEDES).encryptInPlace();
        assertEquals("EncryptedData", doc.getDocumentElement().getLocalName());
        new Decryptor(doc, k, new XPath("/*")).decryptInPlace();
        assertTrue(parse().isEqualNode(doc));

        Document enc = new Encryptor(parse(), k, AlgorithmType.TRIPLEDES).encrypt(CARD);
        try {
            // A different random key is expected to end in IllegalArgumentException, not in wrong
            // output.
            new Decryptor(enc, KeyGenerator.getInstance("DESede").generateKey(), DATA).decrypt();
            fail("decrypted with a wrong key");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void encryptKeyThenDecryptKeyGivesTheKeyBack() throws Exception {
        Key k = KeyGenerator.getInstance("DESede").generateKey();
        KeyPair kek = rsa();
        Document doc = new Encryptor(parse(), kek.getPublic(), AlgorithmType.RSA1_5)
            .encryptKey(k, new XPath("/o:order/d:note", NS), false);
        Key back = new Decryptor(doc, kek.getPrivate(), new XPath("/o:order/d:note/xenc:EncryptedKey", NS)).decryptKey();
        // The unwrapped key must have the same encoded bytes as the original.
        assertArrayEquals(k.getEncoded(), back.getEncoded());
    }
}
