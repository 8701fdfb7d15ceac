/*
 * Locates a Signature element in a DOM document through an XPath, parses it into a Signature
 * object and canonicalizes its SignedInfo once, all in the constructor. Each verify call installs
 * a verifying key on the Signature and lets the key read the KeyInfo child. It then checks every
 * reference digest and finally checks the signature value over the stored canonical bytes. The key
 * and certificate getters read KeyInfo and compare the KeyValue key with a certificate's key by
 * encoded bytes, withholding the result on a mismatch. Timing fields are filled only when the
 * Debug level is HIGH or above at construction.
 */
package com.fentelor.xmlsig;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.elements.ElementException;
import com.fentelor.util.Debug;
import com.fentelor.xmlsig.elements.KeyValue;
import com.fentelor.xmlsig.elements.Signature;
import com.fentelor.xmlsig.elements.SignedInfo;
import com.fentelor.xpath.XPath;
import com.fentelor.xpath.XPathException;

import java.io.PrintStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Verifier {

    //
    // Object state
    //
    private DOMCursor cursor;
    /**
     * Parsed form of the Signature element; every verify and getter call goes through it, so the
     * constructor must set it before any of them run.
     */
    private Signature signature;
    /**
     * Canonical SignedInfo bytes, computed once in the constructor and reused by every verify
     * call, so later DOM changes to SignedInfo are not reflected in them.
     */
    private byte[] canon;

    //debug timing values
    private long canonTime = 0;
    private long cursorTime = 0;
    private long moveTime = 0;
    private long fromXmlTime = 0;

    /**
     * Key set by the latest verify call; internalVerify dereferences it, so it must be assigned
     * before internalVerify runs.
     */
    private VerifyingKey verifyingKey = null;

    public Verifier (Document doc, XPath signatureLocation) throws XPathException, NoSuchAlgorithmException {
        // The level is read once here, so raising it later with setDebug leaves the constructor
        // timings at zero and the total printed by internalVerify then covers only the signature
        // check.
        boolean doTimes = Debug.getLevel()>=Debug.HIGH;
        if (doc == null) {
            throw new IllegalArgumentException("document cannot be null");
        }
        if (signatureLocation == null) {
            throw new IllegalArgumentException("signature location cannot be null");
        }

        //
        //find the signature
        //
        long t=0;
        if (doTimes){
            t=System.currentTimeMillis();
        }

        cursor = new DOMCursor(doc);

        if (doTimes){
            cursorTime=System.currentTimeMillis()-t;
            t=System.currentTimeMillis();
        }

        // Rebinds the cursor to the Signature element; the canonicalization below and
        // internalVerify's KeyInfo lookup both start from this position.
        cursor = moveCursor(cursor, signatureLocation);

        if (doTimes){
            moveTime=System.currentTimeMillis()-t;
        }

        //parse the signature
        try {
            if (doTimes){
                t=System.currentTimeMillis();
            }

            signature = Signature.fromXml(cursor);

            if (doTimes){
                fromXmlTime=System.currentTimeMillis()-t;
            }
        }
        catch (ElementException e) {
            // Parse failures surface as an unchecked IllegalArgumentException carrying the
            // ElementException's text.
            throw new IllegalArgumentException(e.toString());
        }

        //
        //locate and canonicalize the SignedInfo element
        //
        SignedInfo signedInfo = signature.getSignedInfo();
        if (doTimes){
            t=System.currentTimeMillis();
        }

        // Canonicalizing here rather than in verify means the cost is paid once per Verifier,
        // however many keys are tried.
        canon = signedInfo.canonicalizeExisting(cursor);

        if (doTimes){
            canonTime=System.currentTimeMillis()-t;
        }
    }

    /**
     * Level and stream are set through static Debug calls, so the change is not limited to this
     * Verifier.
     */
    public void setDebug(PrintStream out, int level) {
        Debug.setLevel(level);
        Debug.setPrintStream(out);
    }

    private DOMCursor moveCursor(DOMCursor cursor, XPath xp) throws XPathException {
        // The cursor is returned only when the XPath selects a node whose local name is Signature;
        // any other outcome raises XPathException.
        if (cursor.moveToXPath(xp) &&
            "Signature".equals(cursor.getLocalName())) {
            return cursor;
        }
        else {
            throw new XPathException("XPath expression '" + xp.getXPath() + "'"
                                     + " does not evaluate to " + Signature.uri + ":" + "Signature");
        }
    }

    public boolean verify()
        throws InvalidKeyException,
               XPathException,
               NoSuchAlgorithmException,
               SignatureException {
        // The key comes from KeyInfo's KeyValue; getVerifyingKey yields null on a certificate
        // mismatch or an unsupported key type, and both cases end in InvalidKeyException here.
        PublicKey publicKey = getVerifyingKey();
        if (publicKey == null) {
            throw new InvalidKeyException("No verification key set");
        }

        return verify(publicKey);
    }

    public boolean verify(PublicKey pubKey)
        throws InvalidKeyException,
               XPathException,
               NoSuchAlgorithmException,
               SignatureException {
        if (pubKey == null) {
            throw new InvalidKeyException("No verification key set");
        }

        // Only RSA and DSA public keys are accepted; any other type raises
        // IllegalArgumentException from createVerifyingKey rather than InvalidKeyException.
        verifyingKey = createVerifyingKey(pubKey);

        signature.setVerifyingKey(verifyingKey);

        return internalVerify();
    }

    public boolean verify(VerifyingKey verKey)
        throws InvalidKeyException,
               XPathException,
               NoSuchAlgorithmException,
               SignatureException {
        if (verKey == null) {
            throw new InvalidKeyException("No verification key set");
        }

        // The caller's key object is stored and handed to the Signature as is; internalVerify then
        // calls its readKeyInfo, which may change its state.
        verifyingKey = verKey;

        signature.setVerifyingKey(verifyingKey);

        return internalVerify();
    }

    private boolean internalVerify()
        throws InvalidKeyException,
               XPathException,
               NoSuchAlgorithmException,
               SignatureException {
        int debugLevel = Debug.getLevel();
        boolean doTimes = debugLevel>=Debug.HIGH;
        // KEYINFO
        DOMCursor c = cursor.cloneCursor();
        String[]  ns = {"ds", "http://www.w3.org/2000/09/xmldsig#"};
        XPath     xp = new XPath("./ds:KeyInfo", ns);

        // KeyInfo is optional; when it is absent the key is used without reading any extra
        // information.
        if (c.moveToXPath(xp)) {
            verifyingKey.readKeyInfo(c.getElement());
        }

        // REFERENCES
        SignedInfo signedInfo = signature.getSignedInfo();
        // References are checked before the signature value, so a bad digest returns false without
        // any public-key operation.
        if (!signedInfo.verifyReferences()) {
            return false;
        }

        // SIGNATURE
        if (debugLevel>=Debug.HIGH) {
            // Some debugging code to print out the actual canonical form of the SignedInfo instance
            Debug.out("canonical form = " + new String(canon), Debug.HIGH);
        }

        long startTime = 0;

        if (doTimes) {
            startTime=System.currentTimeMillis();
        }

        // canon was produced in the constructor; verifySignature checks the signature value
        // against those bytes with the installed key.
        boolean b = signature.verifySignature(canon);

        if (doTimes){
            long elapsedTime = System.currentTimeMillis()-startTime;
            // The total adds this call's elapsed time to the four constructor timings; e.g. 3 ms
            // here with c14n 5, curs 1, move 2 and fromXml 4 prints 15 ms.
            Debug.out("Time to verify: "+
                (elapsedTime+canonTime+cursorTime+moveTime+fromXmlTime) +
                " ms, of which c14n: "+canonTime+
                " curs:"+cursorTime+
                " move: "+moveTime+
                " fromXml:"+fromXmlTime , Debug.HIGH);
        }

        return b;
    }

    public boolean isReferenced(XPath xpath) {
        SignedInfo signedInfo = signature.getSignedInfo();
        return signedInfo.isReferenced(xpath);
    }

    public Element[] getReferencedElements() {
        SignedInfo signedInfo = signature.getSignedInfo();

        return signedInfo.getReferencedElements();
    }

    /**
     * Maps an RSA or DSA public key to the matching VerifyingKey wrapper; RSA is tested first, so
     * a key implementing both interfaces becomes an RSAVerifyingKey.
     */
    private VerifyingKey createVerifyingKey(PublicKey verifyingKey) throws InvalidKeyException {

        VerifyingKey verKey;
        if (verifyingKey instanceof RSAPublicKey) {
            verKey = new RSAVerifyingKey(verifyingKey);
        }
        else if (verifyingKey instanceof DSAPublicKey) {
            verKey = new DSAVerifyingKey(verifyingKey);
        }
        else {
            throw new IllegalArgumentException("unknown signing key type");
        }
        return verKey;
    }

    /**
     * Return the verifying key that was in the document's KeyInfo.
     * If the KeyInfo also holds a certificate, the key is checked
     * against the public key in the certificate.
     *@return the public key to use, or null if it differs from the certificate's key
     **/
    public PublicKey getVerifyingKey() throws XPathException, InvalidKeyException, NoSuchAlgorithmException {

        // Both lookups read the parsed KeyInfo; a missing KeyValue throws InvalidKeyException
        // before the certificate is consulted.
        PublicKey publicKey = internalGetVerifyingKey();
        X509Certificate cert = internalGetCertificate();

        if (cert == null)
            return publicKey;

        // compare returns the certificate unless both keys are present and their encodings differ,
        // so a non-null result means no mismatch was found.
        if (compare(cert, publicKey) != null)
            return publicKey;

        return null;
    }

    private PublicKey internalGetVerifyingKey()
        throws XPathException, InvalidKeyException, NoSuchAlgorithmException {
        // RSA and DSA keys are unwrapped to their JCA PublicKey; any other VerifyingKey type
        // yields null instead of an error.
        com.fentelor.xmlsig.elements.KeyInfo keyInfo = signature.getKeyInfo();
        KeyValue keyValue = keyInfo.getKeyValue();
        if (keyValue == null) {
            throw new InvalidKeyException("No verifying key available");
        }

        VerifyingKey r = keyValue.generateVerifyingKey();
        if (r instanceof RSAVerifyingKey) {
            return ((RSAVerifyingKey)r).getPublicKey();
        }
        else if (r instanceof DSAVerifyingKey) {
            return ((DSAVerifyingKey)r).getPublicKey();
        }

        // warning, unknown/unsupported verifying key type
        return null;
    }

    /**
     * get the certificate for this signature.
     * @return the certificate
     **/
    public X509Certificate getCertificate() throws XPathException {
        PublicKey publicKey = null;
        try {
            // Any failure reading the KeyValue is swallowed and leaves publicKey null, in which
            // case compare returns the certificate without a key check.
            publicKey = internalGetVerifyingKey();
        }
        catch (Exception ignore) {}
        return compare(internalGetCertificate(), publicKey);
    }

    /**
     * Returns cert when either argument is null or both keys have identical encoded bytes, and
     * null only when both are present and differ; e.g. a null cert gives null, while a null key
     * gives the cert unchanged.
     */
    private X509Certificate compare(X509Certificate cert, PublicKey publicKey) {
        if (cert != null && publicKey != null) {
            // Now check that they were equal
            if (!Arrays.equals(publicKey.getEncoded(), cert.getPublicKey().getEncoded())) {
                // warning, certificate's key doesn't match verifying key
                Debug.out("Certificate's key differs from key in KeyInfo", Debug.MEDIUM);
                return null;
            }
        }
        return cert;
    }

    private X509Certificate internalGetCertificate()
        throws XPathException {
        com.fentelor.xmlsig.elements.KeyInfo keyInfo = signature.getKeyInfo();
        return keyInfo.getCertificate();
    }

    /***
     *Get certificate chain, assures leaf cert matches key in <ds:KeyValue>.
     *@return the chain, or null
     **/
    public X509Certificate[] getCertificateChain() throws XPathException {
        com.fentelor.xmlsig.elements.KeyInfo keyInfo = signature.getKeyInfo();
        // A null result means KeyInfo carries no chain; otherwise the first element is treated as
        // the leaf.
        X509Certificate[] certs = keyInfo.getCertificateChain();
        if (certs == null) {
            return null;
        }

        // Verify the KeyInfo key matches that of the leaf cert
        PublicKey publicKey = null;
        try {
            publicKey = internalGetVerifyingKey();
        }
        catch (Exception ignore) {}
        // A chain whose leaf key differs from the KeyValue key is withheld entirely; with no
        // readable KeyValue the chain is returned as is.
        if (compare(certs[0], publicKey) != null) {
            return certs;
        }

        // warning, the leaf cert doesn't match the verifying key
        Debug.out("Leaf certificate's key differs from key in KeyInfo", Debug.MEDIUM);
        return null;
    }

    /**
     * get the whole KeyInfo element
     * @return a KeyInfo instance, or null if unavailable
     **/

    public KeyInfo getKeyInfo() {
        // Converts the parsed element into the package-level KeyInfo type; the result is null when
        // the Signature has no KeyInfo.
        com.fentelor.xmlsig.elements.KeyInfo keyInfo = signature.getKeyInfo();
        if (keyInfo != null)
            return keyInfo.getKeyInfo();
        return null;
    }

}
