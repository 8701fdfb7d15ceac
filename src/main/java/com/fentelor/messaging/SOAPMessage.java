package com.fentelor.messaging;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.resource.DOMOperations;
import com.fentelor.xmlenc.AlgorithmType;
import com.fentelor.xmlenc.Decryptor;
import com.fentelor.xmlenc.Encryptor;
import com.fentelor.xmlenc.KeyResolver;
import com.fentelor.xmlsig.KeyInfo;
import com.fentelor.xmlsig.Signer;
import com.fentelor.xmlsig.SigningKey;
import com.fentelor.xmlsig.Verifier;
import com.fentelor.xmlsig.VerifyingKey;
import com.fentelor.xpath.XPath;
import com.fentelor.xpath.XPathException;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.crypto.KeyGenerator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmltrustcenter.verifier.TrustVerifier;

/**
 * A SOAP 1.1 message. The static methods put a document into an envelope
 * and take it out again; an instance signs and encrypts or verifies and
 * decrypts its envelope after WS-Security: the Body content is encrypted
 * as one <code>xenc:EncryptedData</code>, and the Body is signed by its
 * <code>wsu:Id</code> with the <code>ds:Signature</code> placed in the
 * Header's <code>wsse:Security</code>.
 */
public class SOAPMessage {

    public static final String SOAPENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    private static final String XMLNS = "http://www.w3.org/2000/xmlns/";
    private static final String BODY_ID = "Body";

    private static final String[] NS = {
        "s", SOAPENV, "wsse", WSSE,
        "ds", "http://www.w3.org/2000/09/xmldsig#", "xenc", "http://www.w3.org/2001/04/xmlenc#" };
    private static final XPath BODY = new XPath("/s:Envelope/s:Body", NS);
    private static final XPath SECURITY = new XPath("/s:Envelope/s:Header/wsse:Security", NS);
    private static final XPath SIGNATURE = new XPath("/s:Envelope/s:Header/wsse:Security/ds:Signature", NS);
    private static final XPath ENCRYPTED_BODY = new XPath("/s:Envelope/s:Body/xenc:EncryptedData", NS);

    private static final DOMOperations ops = DOMOperations.getInstance();

    private Document doc;

    public SOAPMessage( Document doc, MessageSecurity security ) {
        this.doc = doc;
    }

    public Document getDocument() {
        return doc;
    }

    /**
     * Tells whether the document element is a SOAP Envelope.
     */
    public static boolean isSOAPMessage( Document doc ) {
        Element root = doc.getDocumentElement();
        return root != null && SOAPENV.equals(root.getNamespaceURI())
            && "Envelope".equals(root.getLocalName());
    }

    /**
     * Returns a new envelope whose Body holds a copy of the document element.
     */
    public static Document wrap( Document payload ) {
        Document env = AbstractTransport.xmlres.createDocument();
        Element envelope = env.createElementNS(SOAPENV, "s:Envelope");
        envelope.setAttributeNS(XMLNS, "xmlns:s", SOAPENV);
        env.appendChild(envelope);
        Element body = env.createElementNS(SOAPENV, "s:Body");
        envelope.appendChild(body);
        body.appendChild(env.importNode(payload.getDocumentElement(), true));
        return env;
    }

    /**
     * Returns a new document holding a copy of the first element in the
     * Body, or the document itself if it is no envelope or its Body is empty.
     */
    public static Document unwrap( Document doc ) {
        Element body = getBody(doc);
        Element payload = body == null ? null : ops.firstElementChild(body);
        if (payload == null)
            return doc;
        Document d = AbstractTransport.xmlres.createDocument();
        d.appendChild(d.importNode(payload, true));
        return d;
    }

    /**
     * Returns the Fault in the Body, or <code>null</code> if there is none.
     */
    public static SOAPFault getFault( Document doc ) {
        Element body = getBody(doc);
        Element e = body == null ? null : ops.firstElementChild(body);
        if (e != null && SOAPENV.equals(e.getNamespaceURI()) && "Fault".equals(e.getLocalName()))
            return new SOAPFault(e);
        return null;
    }

    private static Element getBody( Document doc ) {
        if (!isSOAPMessage(doc))
            return null;
        for (Element e = ops.firstElementChild(doc.getDocumentElement()); e != null; e = ops.nextElementSibling(e))
            if (SOAPENV.equals(e.getNamespaceURI()) && "Body".equals(e.getLocalName()))
                return e;
        return null;
    }

    /**
     * Encrypts the Body content if <code>encKey</code> is set, then signs the
     * Body if <code>signingKey</code> is set; a document that is not an
     * envelope is wrapped first. Every argument may be <code>null</code>.
     * A public <code>encKey</code> encrypts a new Triple-DES key that
     * encrypts the content. The algorithms default to Triple-DES and RSA 1.5.
     */
    public void signAndEncrypt( SigningKey signingKey, KeyInfo signingKeyInfo,
                                Key encKey, AlgorithmType encAlg,
                                Key keyEncKey, AlgorithmType keyEncAlg,
                                KeyInfo encKeyInfo )
        throws GeneralSecurityException {

        if (!isSOAPMessage(doc))
            doc = wrap(doc);
        try {
            if (encKey != null) {
                if (encKey instanceof PublicKey) {
                    keyEncKey = encKey;
                    encKey = KeyGenerator.getInstance("DESede").generateKey();
                }
                Encryptor encryptor = new Encryptor(doc,
                    encKey, encAlg != null ? encAlg : AlgorithmType.TRIPLEDES,
                    keyEncKey, keyEncAlg != null ? keyEncAlg : AlgorithmType.RSA1_5,
                    encKeyInfo);
                encryptor.setContentEncryption(true);
                encryptor.encryptInPlace(BODY);
            }
            if (signingKey != null) {
                Element envelope = doc.getDocumentElement();
                Element body = getBody(doc);
                body.setAttributeNS(XMLNS, "xmlns:wsu", WSU);
                body.setAttributeNS(WSU, "wsu:Id", BODY_ID);
                Element header = ops.firstElementChild(envelope);
                if (header == body) {
                    header = doc.createElementNS(SOAPENV, envelope.getPrefix() == null ? "Header" : envelope.getPrefix() + ":Header");
                    envelope.insertBefore(header, body);
                }
                Element security = doc.createElementNS(WSSE, "wsse:Security");
                security.setAttributeNS(XMLNS, "xmlns:wsse", WSSE);
                header.appendChild(security);

                Signer signer = new Signer(doc, signingKey, signingKeyInfo);
                signer.addReference(XPath.fromID(BODY_ID));
                doc = signer.sign(SECURITY, false);
            }
        } catch (XPathException e) {
            throw new GeneralSecurityException(e.toString());
        }
    }

    /**
     * Verifies the signature in the Header's <code>wsse:Security</code>, if
     * there is one, and checks its key with <code>trustVerifier</code>; then
     * decrypts the Body content, if it is encrypted and a key is given or
     * resolved. A document that is not an envelope is left as it is.
     *
     * @param verifyingKey the key to verify with instead of the one in the signature, or <code>null</code>.
     * @param keyResolver finds the decryption key when <code>decKey</code> is <code>null</code>, or <code>null</code>.
     */
    public void verifyAndDecrypt( TrustVerifier trustVerifier, VerifyingKey verifyingKey,
                                  Key decKey, KeyResolver keyResolver )
        throws GeneralSecurityException {

        if (!isSOAPMessage(doc))
            return;
        try {
            DOMCursor c = new DOMCursor(doc);
            if (c.moveToXPath(SIGNATURE)) {
                Verifier verifier = new Verifier(doc, SIGNATURE);
                PublicKey key = verifier.getVerifyingKey();
                boolean verified;
                if (verifyingKey != null)
                    verified = verifier.verify(verifyingKey);
                else if (key != null)
                    verified = verifier.verify(key);
                else
                    throw new SignatureException("missing public key in signature");
                if (!verified)
                    throw new SignatureException("signature value does not verify");
                if (!Arrays.asList(verifier.getReferencedElements()).contains(getBody(doc)))
                    throw new SignatureException("signature does not cover the Body");

                if (trustVerifier != null) {
                    KeyInfo keyInfo = new KeyInfo();
                    X509Certificate[] chain = verifier.getCertificateChain();
                    if (chain != null && chain.length > 0)
                        keyInfo.setCertificateChain(chain);
                    else
                        keyInfo.setKeyValue(key);
                    keyInfo.verifyTrust(trustVerifier);
                }
            }
            if ((decKey != null || keyResolver != null) && c.moveToXPath(ENCRYPTED_BODY)) {
                Decryptor decryptor = new Decryptor(doc, decKey, ENCRYPTED_BODY);
                if (decKey == null)
                    decryptor.setDecryptionKey(keyResolver.resolve(decryptor.getKeyInfo()));
                decryptor.decryptInPlace();
            }
        } catch (XPathException e) {
            throw new GeneralSecurityException(e.toString());
        }
    }
}
