/*
 * Signature tests build a Signer over a small document, sign it, and usually publish and reparse
 * the result before a Verifier checks it. Signatures are tried enveloped, enveloping, with
 * exclusive canonicalization, with an HMAC key, and placed before a chosen node. One test changes
 * signed text and expects verification to fail.
 */
package com.fentelor.xmlsig;

import static org.junit.Assert.*;

import com.fentelor.c14n.CanonicalizerFactory;
import com.fentelor.c14n.NormalCanonicalizer;
import com.fentelor.datatypes.Base64;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.resource.XMLResource;
import com.fentelor.xpath.XPath;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SignerVerifierTest {
    static final String DS = "http://www.w3.org/2000/09/xmldsig#";
    static final XPath SIG = new XPath("//ds:Signature", new String[] {"ds", DS});
    /**
     * Element a carries an Id attribute so that id('a') can be a reference target, and p:b brings
     * its own prefix into canonicalization.
     */
    static final String XML = "<doc xmlns='urn:d' xmlns:p='urn:p'><a Id='a'>one</a><p:b>two</p:b></doc>";
    static final XMLResource xml = ResourceFactory.getXMLResource();

    static KeyPair keys(String alg) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance(alg);
        g.initialize(1024);
        return g.generateKeyPair();
    }

    /** Publishes and parses again, as a receiver sees the document. */
    static Document resend(Document d) throws Exception {
        // Because the reparsed copy is verified, the signature must hold over the serialized text,
        // not only over the DOM that was signed.
        StringWriter w = new StringWriter();
        xml.publish(d, w);
        return xml.parseXML(new StringReader(w.toString()));
    }

    @Test
    public void envelopedVerifiesWithKeyValue() throws Exception {
        KeyPair k = keys("RSA");
        Signer s = new Signer(xml.parseXML(new StringReader(XML)), k.getPrivate(), k.getPublic());
        // This Signer also holds the public key, and verify() is called with no key argument,
        // unlike the DSA test, which passes one in.
        Verifier v = new Verifier(resend(s.sign(new XPath("/"))), SIG);
        assertTrue(v.verify());
    }

    @Test
    public void envelopingVerifiesAndReferencesTheObject() throws Exception {
        KeyPair k = keys("DSA");
        Signer s = new Signer(xml.parseXML(new StringReader(XML)), k.getPrivate());
        s.addReference(new XPath("id('a')"));
        Verifier v = new Verifier(resend(s.sign()), new XPath("/*"));
        assertTrue(v.verify(k.getPublic()));
        assertEquals("Object", v.getReferencedElements()[0].getLocalName());
    }

    @Test
    public void exclusiveSignatureVerifies() throws Exception {
        KeyPair k = keys("DSA");
        Document d = xml.parseXML(new StringReader(XML));
        Signer s = new Signer(d, k.getPrivate(), k.getPublic());
        // Prefix p goes in the inclusive list of the exclusive canonicalizer. signInPlace then
        // changes d, which is why d itself is resent.
        s.useExclusiveCanonicalizer(Arrays.asList(new String[] {"p"}));
        s.signInPlace(new XPath("/"));
        assertTrue(new Verifier(resend(d), SIG).verify());
    }

    @Test
    public void changedDocumentFailsToVerify() throws Exception {
        KeyPair k = keys("RSA");
        Signer s = new Signer(xml.parseXML(new StringReader(XML)), k.getPrivate(), k.getPublic());
        s.addReference(new XPath("id('a')"));
        Document d = resend(s.sign(new XPath("/")));
        // This sets the text of element a, the first child of doc, from one to One, which the
        // id('a') reference covers.
        d.getDocumentElement().getFirstChild().getFirstChild().setNodeValue("One");
        assertFalse(new Verifier(d, SIG).verify());
    }

    @Test
    public void hmacKeySignsCanonicalSignedInfo() throws Exception {
        byte[] secret = "shared secret".getBytes("UTF-8");
        Signer s = new Signer(xml.parseXML(new StringReader(XML)), new HMACKey(secret));
        Document d = s.sign(new XPath("/"));
        Element si = (Element)d.getElementsByTagNameNS(DS, "SignedInfo").item(0);
        Element sv = (Element)d.getElementsByTagNameNS(DS, "SignatureValue").item(0);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret, "HmacSHA1"));
        // The HMAC-SHA1 is recomputed over the SignedInfo canonicalized with
        // NormalCanonicalizer.Namespace, and the SignatureValue must decode to exactly these
        // bytes.
        byte[] c14n = CanonicalizerFactory.getInstance(NormalCanonicalizer.Namespace).canonicalize(si);
        assertArrayEquals(mac.doFinal(c14n), Base64.decode(sv.getTextContent()));
    }

    @Test
    public void signatureInsertedBeforeNodeWithOwnNamespaceVerifies() throws Exception {
        KeyPair k = keys("RSA");
        Document d = xml.parseXML(new StringReader("<doc xmlns='urn:d'><a Id='a'>one</a><b xmlns:r='urn:r'>x</b></doc>"));
        Signer s = new Signer(d, k.getPrivate(), k.getPublic());
        s.addReference(new XPath("id('a')"));
        // The signature goes before the second child, b, which declares prefix r, and it must
        // still verify after resending.
        assertTrue(new Verifier(resend(s.sign(new XPath("/*/*[2]"), true)), SIG).verify());
    }
}
