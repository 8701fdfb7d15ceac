/*
 * Exercises DigSigner and DigVerifier with RSA keys in four ways: signing a whole document with an
 * enveloped transform, signing elements chosen by Id, completing a prepared Signature template
 * that has an XPath filter, and signing with an XPath filter that uses its own namespace prefix.
 * Each signed document goes through resend, which publishes and reparses it, so verification sees
 * what a receiver would. The two key pairs are made once per class; the second is used only to
 * show that the wrong public key fails.
 */
package com.fentelor.digsig.ops;

import static org.junit.Assert.*;

import com.fentelor.digsig.keys.XKeyInfo;
import com.fentelor.digsig.keys.XRSAKeyValue;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.resource.XMLResource;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAKey;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DigSignerTest {
    static final String DS = "http://www.w3.org/2000/09/xmldsig#";
    static final String C14N = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
    static final String XML = "<r xmlns:p='urn:p'><c xmlns:q='urn:q'><a Id='a1'>one<b>skip</b></a><e Id='e1'>two</e></c></r>";
    static final XMLResource xml = ResourceFactory.getXMLResource();
    static final KeyPair k = keys(), other = keys();

    static KeyPair keys() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            return g.generateKeyPair();
        } catch (Exception e) { throw new Error(e); }
    }

    /**
     * Wraps a key in a KeyInfo holding an RSAKeyValue; the cast means only RSA keys may be passed.
     * The same helper builds both the signing and the verifying KeyInfo.
     */
    static XKeyInfo key(Document d, java.security.Key key) {
        XKeyInfo ki = new XKeyInfo(d);
        ki.setKeyValue(new XRSAKeyValue(d, (RSAKey) key));
        return ki;
    }

    /** Publishes and parses again, as a receiver sees the document. */
    static Document resend(Document d) throws Exception {
        StringWriter w = new StringWriter();
        xml.publish(d, w);
        return xml.parseXML(new StringReader(w.toString()));
    }

    /** Signs a document whole, enveloped, with MD5 digests. */
    static Document signDocument() throws Exception {
        Document d = xml.parseXML(new StringReader(XML));
        DigSigner s = new DigSigner(d);
        s.setDigestAlgorithm(DS + "md5");
        s.setSigningKey(key(d, k.getPrivate()));
        // An empty URI references the whole document; the enveloped transform leaves the Signature
        // out of the digest, so adding it to the document does not change the digested content.
        s.addReference("", new XTransform[] {XTransform.getXTransform(XEnvelopedTransform.NAMESPACE_URI)});
        s.sign();
        return resend(d);
    }

    @Test
    public void elementSignatureVerifiesWithItsKeyValue() throws Exception {
        Document d = xml.parseXML(new StringReader(XML));
        Element c = (Element) d.getElementsByTagName("c").item(0);
        // The signature is built under element c rather than at the document root.
        DigSigner s = new DigSigner(c);
        s.setDigestAlgorithm(DS + "sha1");
        s.setSigningKey(key(d, k.getPrivate()));
        // Two targets are signed, a1 by its Id attribute and e as an element, yet the verifier
        // finds one signature.
        s.addReference("a1");
        s.addSigTarget((Element) d.getElementsByTagName("e").item(0));
        // The public key goes into the signature itself, so the verifier below is called without a
        // key.
        s.setVerifyingKey(key(d, k.getPublic()).getElement());
        s.sign();
        DigVerifier v = new DigVerifier(resend(d));
        assertEquals(1, v.getNumberOfSignatures());
        assertTrue(v.verifySignatureAndReferences(0));
    }

    @Test
    public void documentSignatureVerifies() throws Exception {
        Document d = signDocument();
        // The enveloped signature is placed as a child of the root element r.
        assertEquals("r", ((Element) new DigVerifier(d).getSignatureElement(0).getParentNode()).getTagName());
        assertTrue(new DigVerifier(d).verifySignatureAndReferences(0, key(d, k.getPublic())));
    }

    @Test
    public void changedDocumentOrOtherKeyFails() throws Exception {
        Document d = signDocument();
        DigVerifier v = new DigVerifier(d);
        // verifySignature checks only the signature value against a key, so the wrong key fails
        // while the references are not checked.
        assertTrue(v.verifySignature(0, key(d, k.getPublic())));
        assertFalse(v.verifySignature(0, key(d, other.getPublic())));
        d.getElementsByTagName("e").item(0).setTextContent("three");
        // Changing e's text after signing breaks the reference digest of the whole document.
        assertFalse(new DigVerifier(d).verifySignatureReferences(0));
    }

    @Test
    public void templateIsSignedWithItsFilterAndKeyInfo() throws Exception {
        // The template references #a1, filters out b and everything below it with XPath, then
        // canonicalizes; its KeyInfo starts empty.
        Document d = xml.parseXML(new StringReader("<r xmlns:p='urn:p'><a Id='a1'>one<b>skip</b><e>two</e></a>"
            + "<d:Signature xmlns:d='" + DS + "'><d:SignedInfo><d:CanonicalizationMethod Algorithm='" + C14N + "'/>"
            + "<d:SignatureMethod Algorithm='" + DS + "rsa-sha1'/><d:Reference URI='#a1'><d:Transforms>"
            + "<d:Transform Algorithm='" + XPathTransform.NAMESPACE_URI + "'>"
            + "<d:XPath>not(ancestor-or-self::b)</d:XPath></d:Transform>"
            + "<d:Transform Algorithm='" + C14N + "'/></d:Transforms><d:DigestMethod Algorithm='" + DS + "sha1'/>"
            + "</d:Reference></d:SignedInfo><d:KeyInfo/></d:Signature></r>"));
        Element keyInfo = (Element) d.getElementsByTagNameNS(DS, "KeyInfo").item(0);
        // Moves the RSAKeyValue out of a fresh KeyInfo into the template's empty KeyInfo.
        keyInfo.appendChild(key(d, k.getPublic()).getElement().getFirstChild());
        DigSigner s = new DigSigner((Element) d.getElementsByTagNameNS(DS, "Signature").item(0));
        s.setSigningKey(key(d, k.getPrivate()));
        s.sign();
        d = resend(d);
        // Signing must fill the template's own KeyInfo and not add a second one.
        assertEquals(1, d.getElementsByTagNameNS(DS, "KeyInfo").getLength());
        // b is removed by the filter, so changing it leaves the references valid; e lies inside a1
        // and is kept, so changing it makes them fail.
        d.getElementsByTagName("b").item(0).setTextContent("filtered out");
        assertTrue(new DigVerifier(d).verifySignatureAndReferences(0));
        d.getElementsByTagName("e").item(0).setTextContent("three");
        assertFalse(new DigVerifier(d).verifySignatureReferences(0));
    }

    @Test
    public void xpathFilterWithItsOwnPrefixVerifies() throws Exception {
        // The document binds urn:p to prefix x while the filter uses p, so the match has to go by
        // namespace URI.
        Document d = xml.parseXML(new StringReader("<r><a Id='a1'>one<x:b xmlns:x='urn:p'>skip</x:b><e>two</e></a></r>"));
        DigSigner s = new DigSigner(d);
        s.setDigestAlgorithm(DS + "sha1");
        s.setSigningKey(key(d, k.getPrivate()));
        s.addReference("a1", new XTransform[] {
            new XPathTransform("not(ancestor-or-self::p:b)", new String[] {"p", "urn:p"})});
        s.sign();
        d = resend(d);
        assertTrue(new DigVerifier(d).verifySignatureAndReferences(0, key(d, k.getPublic())));
    }
}
