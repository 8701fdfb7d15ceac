/*
 * Checks that EncryptedKey wraps an RSA private key under a pass phrase, survives publishing to
 * XML text and being parsed back, and unwraps only with the same phrase. setAuth is always called
 * before encrypt or decrypt.
 */
package com.fentelor.xenc;

import static org.junit.Assert.*;

import java.io.StringWriter;
import java.io.StringReader;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import org.junit.Test;
import org.w3c.dom.Document;

import com.fentelor.resource.ResourceFactory;
import com.fentelor.resource.XMLResource;

public class EncryptedKeyTest {

    @Test
    public void privateKeyRoundTripsUnderItsPassPhraseOnly() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        RSAPrivateKey pk = (RSAPrivateKey) g.generateKeyPair().getPrivate();
        EncryptedKey ek = new EncryptedKey(pk);
        ek.setAuth("pass phrase");
        // The key is encrypted before getXML, so the published XML holds the wrapped form.
        ek.encrypt();
        XMLResource xml = ResourceFactory.getXMLResource();
        StringWriter w = new StringWriter();
        xml.publish(ek.getXML(), w);
        // Going through text makes fromDOM read a freshly parsed document rather than the tree
        // that encrypt built.
        Document doc = xml.parseXML(new StringReader(w.toString()));

        EncryptedKey back = EncryptedKey.fromDOM(doc);
        back.setAuth("pass phrase");
        back.decrypt();
        RSAPrivateKey got = (RSAPrivateKey) back.getPrivateKey();
        // A matching modulus and private exponent show that the decrypted key is the same RSA
        // private key.
        assertEquals(pk.getModulus(), got.getModulus());
        assertEquals(pk.getPrivateExponent(), got.getPrivateExponent());

        EncryptedKey wrong = EncryptedKey.fromDOM(doc);
        wrong.setAuth("other phrase");
        try {
            // A wrong pass phrase must be reported as InitializationException.
            wrong.decrypt();
            fail("decrypted with a wrong pass phrase");
        } catch (InitializationException expected) {
        }
    }
}
