package com.fentelor.xmlsig.elements;

import com.fentelor.datatypes.Base64;
import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.domutil.elements.ElementException;
import com.fentelor.domutil.elements.ElementImpl;
import com.fentelor.util.Namespaces;
import com.fentelor.xmlsig.SigningKey;
import com.fentelor.xmlsig.VerifyingKey;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Wrapper for the <Signature> element type: SignedInfo, SignatureValue,
 * KeyInfo and the Objects of an enveloping signature.
 */
public class Signature extends ElementImpl {

    /** Name of XML element */
    public final static String name = "Signature";

    /** XML prefix for this element type. */
    protected final static String prefix = Namespaces.XMLSIG.getPrefix();

    /** Uri for this element type. */
    public final static String uri = Namespaces.XMLSIG.getUri();

    /** Used to pass around namespace information for this element. */
    protected final static String[] ns = {prefix, uri};

    private SignedInfo signedInfo = new SignedInfo();
    private KeyInfo keyInfo = new KeyInfo();
    private Vector objects = new Vector();

    /** Base64 encoded signature value */
    private String signatureValue = null;

    private SigningKey signingKey = null;
    private VerifyingKey verifyingKey = null;

    public Signature() {}

    public SignedInfo getSignedInfo() {
        return signedInfo;
    }

    public KeyInfo getKeyInfo() {
        return keyInfo;
    }

    public void setKeyInfo(KeyInfo keyInfo) {
        this.keyInfo = keyInfo;
    }

    /**
     * Sets the signing key, and the SignatureMethod to its algorithm.
     */
    public void setSigningKey(SigningKey signingKey) {
        this.signingKey = signingKey;
        signedInfo.setSignatureMethod(signingKey.getAlgorithmUri());
    }

    public SigningKey getSigningKey() {
        return signingKey;
    }

    public void setVerifyingKey(VerifyingKey verifyingKey) {
        this.verifyingKey = verifyingKey;
    }

    public void setSignatureValue(byte[] b) {
        signatureValue = Base64.encode(b);
    }

    /**
     * Takes the Objects that the references point at into this signature.
     */
    public void addObjectsFromReferences(Vector references) {
        Enumeration e = references.elements();
        while (e.hasMoreElements()) {
            ObjectElement o = ((Reference)e.nextElement()).getObject();
            if (o != null) {
                objects.add(o);
            }
        }
    }

    /**
     * @param canon the canonical form of SignedInfo
     * @return true if the signature value is the verifying key's signature of canon
     */
    public boolean verifySignature(byte[] canon)
        throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {
        return verifyingKey.verifySignature(canon, Base64.decode(signatureValue));
    }

    public void toXml(DOMWriteCursor wc) {
        wc = wc.addUnder(uri, prefix, name);
        signedInfo.toXml(wc);
        wc.addUnder(uri, prefix, "SignatureValue").setText(signatureValue);
        keyInfo.toXml(wc);
        Enumeration e = objects.elements();
        while (e.hasMoreElements()) {
            ((ObjectElement)e.nextElement()).toXml(wc);
        }
    }

    public static Signature fromXml(DOMCursor cursor) throws ElementException {
        DOMCursor cc = placeCursor(cursor, name, prefix, uri, ns);
        Signature s = new Signature();
        s.signedInfo = SignedInfo.fromXml(cc);
        DOMCursor c = cc.cloneCursor();
        if (c.moveToChild(uri, "SignatureValue")) {
            s.signatureValue = c.getText();
        }
        // only a direct child: a KeyInfo may also sit inside an Object
        c = cc.cloneCursor();
        if (c.moveToChild(KeyInfo.uri, KeyInfo.name)) {
            s.keyInfo = KeyInfo.fromXml(c);
        }
        return s;
    }

    public String toString() {
        return "[Signature " + signedInfo + " SignatureValue=" + signatureValue + keyInfo + "]";
    }
}
