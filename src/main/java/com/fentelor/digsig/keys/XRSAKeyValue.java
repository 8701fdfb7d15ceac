/*
 * Holds an RSA key for XML Signature in two forms: a java.security RSAKey, and an RSAKeyValue
 * element with Modulus and Exponent children. Built from XML, it decodes those children on demand
 * into a public or private key through KeyFactory and caches the result in key. Built from a key,
 * getElement encodes modulus and exponent into a new KeyValue element. signData and
 * verifySignature use SHA1withRSA with the cached or decoded key, while setRSAKey and setEncoding
 * discard the cached elements so the next getElement re-encodes.
 */
package com.fentelor.digsig.keys;

import com.prinenex.xpath.XPathAPI;
import com.fentelor.digsig.encode.EncodingDefinitions;
import com.fentelor.digsig.encode.EncodingHelper;
import com.fentelor.digsig.util.DOMHelper;
import com.fentelor.xmlsig.util.Helper;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * RSA implementation of XKeyValue.
 */
public class XRSAKeyValue extends XKeyValue implements EncodingDefinitions {

    private static boolean DEBUG = false;

    private static DOMHelper ops = DOMHelper.getInstance();

    public final static String TAG_SIG_NAMESPACE_URI = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";

    // Elements
    public final static String TAG_RSAKEYVALUE = "RSAKeyValue";

    public final static String TAG_EXPONENT = "Exponent";

    public final static String TAG_MODULUS = "Modulus";

    public final static String ATTR_ENCODING = "encoding";

    /**
     * The algorithm name passed to KeyFactory.getInstance.
     */
    public final static String RSA = "rsa";

    private Document doc = null;
    /**
     * key is the cached Java key. keyValue is the RSAKeyValue element, and topKeyValue is its
     * KeyValue parent, which getElement returns.
     */
    private RSAKey key = null;
    private Element topKeyValue = null;
    private Element keyValue = null;

    /**
     * The encoding id passed to EncodingHelper both when encoding and when decoding the Modulus
     * and Exponent text.
     */
    private int encoding = 1;

    public XRSAKeyValue(Document doc) {
        this.doc = doc;
    }

    public XRSAKeyValue(Document doc, RSAKey key) {
        this.doc = doc;
        setRSAKey(key);
    }

    /**
     * Accepts either a KeyValue element, from which the first element child is taken, or the
     * RSAKeyValue element itself. topKeyValue becomes that child's parent, and the encoding
     * attribute on RSAKeyValue selects the text encoding.
     */
    public XRSAKeyValue(Element keyValue) {
        if (ops.getLocalName(keyValue).equals(TAG_KEYVALUE)) {
            keyValue = ops.firstElementChild(keyValue);
        }
        this.keyValue = keyValue;
        this.topKeyValue = (Element) keyValue.getParentNode();
        this.doc = keyValue.getOwnerDocument();
        encoding = EncodingHelper.getEncodingId(keyValue.getAttribute(ATTR_ENCODING));
    }

    /**
     * Return the SignatureAlgorithm name.
     */
    public String getSignatureMethodURI() {
        return TAG_SIG_NAMESPACE_URI;
    }


    public byte[] signData( byte[] data )
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException,
            InvalidKeySpecException {

        Signature sig = Signature.getInstance("SHA1withRSA");
        // With no cached key, the XML is read as a private key and the result is cached, so later
        // calls reuse it.
        if (key == null) key = getAsRSAPrivateKey();

        // A cached public key is refused here. Likewise, once a private key is cached,
        // verifySignature refuses to run.
        if( key instanceof RSAPublicKey )
            throw new InvalidKeyException("Cannot sign data with your public key..  Who would verify it?");

        sig.initSign( (RSAPrivateKey)key );
        sig.update( data );
        return sig.sign();
    }

    public boolean verifySignature( byte[] data, byte[] signature )
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException,
            InvalidKeySpecException {

        Signature sig = Signature.getInstance("SHA1withRSA");
        // Mirrors signData: with nothing cached, the XML is read as a public key and cached.
        if (key == null) key = getAsRSAPublicKey();
        if( key instanceof RSAPrivateKey )
            throw new InvalidKeyException("Cannot verify a signature with your private key..  What is the value of a public-key signature?");

        sig.initVerify( (RSAPublicKey)key );
        sig.update( data );
        return sig.verify( signature );

    }

    public Element getElement() {
        // Builds only when no RSAKeyValue element is held. If no key is set either, makeElement
        // does nothing and the result is null.
        if (keyValue == null) makeElement();
        return topKeyValue;
    }

    private synchronized void makeElement() {
        // With no key there is nothing to encode, so any existing elements stay as they are.
        if (key == null) return;

        topKeyValue = ops.createElem(doc, TAG_KEYVALUE);
        keyValue = ops.appendElem(topKeyValue, TAG_RSAKEYVALUE);

        Element modulus = ops.appendElem(keyValue, TAG_MODULUS);
        // toByteArray is signed, so a modulus with its top bit set gets an extra zero byte; a
        // 2048-bit modulus yields 257 bytes and is trimmed to 256 before encoding.
        byte[] bytes = key.getModulus().toByteArray();
        bytes = fix2Complement(bytes);
        modulus.appendChild(doc.createTextNode(EncodingHelper.encode(bytes, encoding)));
        Element exp = ops.createElem(doc, TAG_EXPONENT);
        // A public key writes its public exponent and a private key its private exponent, both
        // into the same Exponent element. getAsRSAPrivateKey later reads that element as the
        // private exponent.
        if (key instanceof RSAPublicKey) {
            bytes = ((RSAPublicKey) key).getPublicExponent().toByteArray();
            bytes = fix2Complement(bytes);
            exp.appendChild(doc.createTextNode(EncodingHelper.encode(bytes, encoding)));
        } else {
            bytes = ((RSAPrivateKey) key).getPrivateExponent().toByteArray();
            bytes = fix2Complement(bytes);
            exp.appendChild(doc.createTextNode(EncodingHelper.encode(bytes, encoding)));
        }
        keyValue.appendChild(exp);
    }

    // Drops the leading zero sign byte of a two's-complement encoding.
    private byte[] fix2Complement(byte[] bytes) {
        // At most one leading zero byte is dropped. For example, {0x00, 0x80} becomes {0x80},
        // while 65537 as {0x01, 0x00, 0x01} is returned as is.
        if (bytes[0] == 0) {
            byte[] trimmed = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, trimmed, 0, bytes.length - 1);
            return trimmed;
        }
        return bytes;
    }

    private BigInteger[] getKeyData() {
        int enc = encoding;

        // A scratch element that carries the dsig prefix binding, so the XPath expressions can
        // name Modulus and Exponent in the XML Signature namespace.
        Element xPathScope = doc.createElementNS(null,"x");
        ops.setNamespace(xPathScope,"dsig","http://www.w3.org/2000/09/xmldsig#");

        // The search covers every descendant of keyValue and takes the first match. A missing
        // Modulus or Exponent returns null, which the key accessors turn into
        // InvalidKeySpecException.
        NodeList nlmod = (NodeList) XPathAPI.evaluate(".//dsig:Modulus", keyValue, xPathScope );

        if( DEBUG ) Helper.dump(this, "Modulus from XML", nlmod.item(0) );

        if (nlmod.getLength() < 1) return null;
        NodeList nlexp = (NodeList) XPathAPI.evaluate(".//dsig:Exponent", keyValue, xPathScope );

        if( DEBUG ) Helper.dump(this, "Exponent from XML", nlexp.item(0) );

        if (nlexp.getLength() < 1) return null;

        Element mod = (Element) nlmod.item(0);
        Element exp = (Element) nlexp.item(0);
        Text modt = null;
        Text expt = null;
        // Only the first text child of each element is decoded, and a missing text child also
        // returns null.
        NodeList nl = mod.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.TEXT_NODE) {
                modt = (Text) nl.item(i);
                break;
            }
        }
        if (modt == null) return null;
        nl = exp.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.TEXT_NODE) {
                expt = (Text) nl.item(i);
                break;
            }
        }
        if (expt == null) return null;

        BigInteger[] ret = new BigInteger[2];
        byte[] bytes = EncodingHelper.decode(modt.getNodeValue(), enc);
        // A signum of 1 reads the bytes as unsigned, so the value is positive whether or not a
        // leading zero byte was present.
        ret[0] = new BigInteger(1, fix2Complement(bytes));
        bytes = EncodingHelper.decode(expt.getNodeValue(), enc);
        ret[1] = new BigInteger(1, fix2Complement(bytes));

        return ret;
    }

    public RSAPublicKey getAsRSAPublicKey()
        throws NoSuchAlgorithmException, InvalidKeySpecException {

        // A cached public key is returned without reading the XML; with no such key and no
        // keyValue, the result is null.
        if( key != null && key instanceof RSAPublicKey ) return (RSAPublicKey) key;

        if (keyValue == null)
            return null;

        BigInteger[] mod_exp = getKeyData();
        if (mod_exp == null)
            throw new InvalidKeySpecException("RSAKeyValue lacks Modulus or Exponent");

        KeyFactory rsaKeyFactory = KeyFactory.getInstance(RSA);
        RSAPublicKeySpec kspec = new RSAPublicKeySpec(mod_exp[0], mod_exp[1]);
        return (RSAPublicKey) rsaKeyFactory.generatePublic(kspec);
    }

    public RSAPrivateKey getAsRSAPrivateKey()
        throws NoSuchAlgorithmException, InvalidKeySpecException {

        if( key != null && key instanceof RSAPrivateKey ) return (RSAPrivateKey) key;

        if (keyValue == null)
            return null;

        BigInteger[] mod_exp = getKeyData();
        if (mod_exp == null)
            throw new InvalidKeySpecException("RSAKeyValue lacks Modulus or Exponent");

        KeyFactory rsaKeyFactory = KeyFactory.getInstance(RSA);
        // The spec holds only the modulus and private exponent, so the generated key carries no
        // CRT parameters.
        RSAPrivateKeySpec kspec = new RSAPrivateKeySpec(mod_exp[0], mod_exp[1]);
        return (RSAPrivateKey) rsaKeyFactory.generatePrivate(kspec);
    }

    public synchronized void setRSAKey(RSAKey rpk) {
        // Setting the same key object again keeps the cached elements. A new key clears them,
        // including elements parsed from XML, so later encoding uses only the new key.
        if (key == rpk) return;
        key = rpk;
        keyValue = null;
        this.topKeyValue = null;
    }

    public synchronized void setEncoding(int encoding) {
        // Changing the encoding clears both elements. For an object built from XML with no key
        // set, getElement then returns null.
        if (this.encoding == encoding) return;
        this.encoding = encoding;
        keyValue = null;
        topKeyValue = null;
    }

    public synchronized PublicKey getAsPublicKey()
            throws NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException {
        // Decodes and caches the public key only when no key is held; otherwise the cached key is
        // returned.
        if (key == null) key = getAsRSAPublicKey();
        return (PublicKey) key;
    }

    public synchronized PrivateKey getAsPrivateKey()
            throws NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException {
        if (key == null) key = getAsRSAPrivateKey();
        return (PrivateKey) key;
    }
}
