package com.fentelor.xmlenc;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.xmlenc.elements.EncryptedData;
import com.fentelor.xmlenc.elements.EncryptedKey;
import com.fentelor.xmlsig.KeyInfo;
import com.fentelor.xpath.XPath;
import com.fentelor.xpath.XPathException;

import java.security.Key;
import java.security.NoSuchAlgorithmException;

import org.w3c.dom.Document;

/**
 * This class provides easy access to the encryption engine.  Normally, you will create an instance
 * of this class, set encryption information if not already done in the constructor, and then call
 * the <code>encrypt()</code> or <code>encryptInPlace()</code> method.
 *
 * For example, if the original data is:
 *<p>
 *<pre>
 *   XXX
 *     YYY
 *     ZZZ
 *       FFF
 *       GGG
 *       HHH
 *         MMM
 *         KKK
 *</pre>
 *<p>
 * and <code>encrypt()</code> is called with an XPath expression of "ZZZ", the result is
 * a new <code>Document</code> as follows:
 *<p>
 *<pre>
 *   XXX
 *     YYY
 *     EEEEEEEEEEEEEEE
 *</pre>
 *<p>
 * where <code>EEEEEEEEEEEEEEE</code> is the encrypted data.  If '/' is passed as the
 * XPath, expression, then the result is below where <code>EEEEEEEEEEEEEEE</code> is the
 * encrypted data:
 *<p>
 *<pre>
 *   EEEEEEEEEEEEEEE
 *</pre>
 *<p>
 * When using <code>encryptInPlace</code>, the result is that the <code>Document</code> 
 * given in the initial constructor is modified directly.  For the <code>encrypt</code> 
 * method, the original <code>Document</code> is unmodified, but an encrypted copy is returned.
 */
public class Encryptor {

    private DOMCursor cursor;
    private Key encryptionKey;
    private AlgorithmType encryptionType;
    private Key keyEncryptionKey;
    private AlgorithmType keyEncryptionType;
    private KeyInfo keyInfo;
    private boolean encryptContent;
    private boolean useOldEncryption;
    
    /**
     * Constructs a new <code>Encryptor</code>, with the data to encrypt.
     */
    public Encryptor(Document doc,
                     Key encryptionKey,
                     AlgorithmType encryptionType)
        throws IllegalArgumentException, NoSuchAlgorithmException
    {
        this(doc, encryptionKey, encryptionType, null, null, null);
    }

    /**
     * Constructs a new <code>Encryptor</code>, with the data to encrypt.
     */
    public Encryptor(Document doc,
                     Key encryptionKey,
                     AlgorithmType encryptionType,
                     KeyInfo keyInfo)
        throws IllegalArgumentException, NoSuchAlgorithmException
    {
        this(doc, encryptionKey, encryptionType, null, null, keyInfo);
    }

    
    /**
     * Constructs a new <code>Encryptor</code>, with the data to encrypt.
     */
    public Encryptor(Document doc,
                     Key dataEncryptionKey,
                     AlgorithmType dataEncryptionType,
                     Key keyEncryptionKey, // can be null
                     AlgorithmType keyEncryptionType)
        throws IllegalArgumentException, NoSuchAlgorithmException
    {
        this(doc, dataEncryptionKey, dataEncryptionType, keyEncryptionKey, keyEncryptionType, null);
    }

    /**
     * Constructs a new <code>Encryptor</code>, with the data to encrypt.
     */
    public Encryptor(Document doc,
                     Key dataEncryptionKey,
                     AlgorithmType dataEncryptionType,
                     Key keyEncryptionKey, // can be null
                     AlgorithmType keyEncryptionType,
                     KeyInfo keyInfo)
        throws IllegalArgumentException, NoSuchAlgorithmException
    {
        this.cursor = new DOMWriteCursor(doc);
        this.encryptionKey = dataEncryptionKey;
        this.encryptionType = dataEncryptionType;
        this.keyEncryptionKey = keyEncryptionKey;
        this.keyEncryptionType = keyEncryptionType;
        this.keyInfo = keyInfo;
    }
    
    /**
     * Sets the encryption type of the encryption.  If set to <code>true</code>,
     * then the content of the element at the XPath Expression is encrypted
     * with #Content type, causing the <code>EncryptedData</code> element to replace 
     * the content of the element <i>in place</i>.  If set to <code>false</code> (the default),
     * then the <code>EncryptedData</code> element replaces the element at the XPathExpression
     * with a Type of Element.
     */
    public void setContentEncryption(boolean encryptContent) {
        this.encryptContent = encryptContent;
    }

    /**
     * Encrypts the data in the entire document and returns a new document.
     *
     * @exception <code>IllegalArgumentException</code> Thrown if the <code>doc</code> is invalid.
     */
    public Document encrypt()
        throws IllegalArgumentException
    {
        try {
            return encrypt(new XPath("/"));
        } catch (XPathException e) {
            throw new IllegalArgumentException(e.toString());
        }
    }        

    /**
     * Encrypts the data in the new document beginning with the data pointed to by <code>xpath</code> 
     * and returns the new document.
     *
     * @exception <code>IllegalArgumentException</code> Thrown if the <code>doc</code> is invalid.
     * @exception <code>XPathException</code> Thrown if the XPath expression could not be evaluated
     */
    public Document encrypt(XPath xpath) 
        throws IllegalArgumentException, XPathException
    {
        return encrypt(xpath, false);
    }        

    /**
     * Encrypts the data in the entire <code>Document</code>, which is the same 
     * <code>Document</code> given to the constructor.
     * 
     * @exception <code>IllegalArgumentException</code> Thrown if the <code>doc</code> is invalid.
     * @see #encryptInPlace(XPath)
     */
    public void encryptInPlace() 
        throws IllegalArgumentException
    {
        try {
            encryptInPlace(new XPath("/"));
        } catch (XPathException e) {
            throw new IllegalArgumentException(e.toString());
        }
    }        

    /**
     * Encrypts the data pointed to by <code>xpath</code> in the <code>Document</code>, 
     * which is the same <code>Document</code> given to the constructor.
     * 
     * @exception <code>IllegalArgumentException</code> Thrown if the <code>doc</code> is invalid.
     * @exception <code>XPathException</code> Thrown if the XPath expression could not be evaluated
     * @see #encryptInPlace()
     */
    public void encryptInPlace(XPath xpath) 
        throws IllegalArgumentException, XPathException
    {
        encrypt(xpath, true);
    }

    private Document encrypt(XPath xpath, boolean inPlace)
        throws IllegalArgumentException, XPathException
    {
        // Put the DOM cursor where we want.  Before doing anything to
        // the new Document, we need to do this.
        if (!cursor.moveToXPath(xpath)) {
            throw new XPathException("XPath expression '" + xpath.getXPath() + "'" + 
                                     " evaluates to nothing");
        }

        EncryptedData encryptedData = new EncryptedData();
        encryptedData.setCursor(cursor);

        // Give the encryption engine the key
        encryptedData.setKey(encryptionKey);

        // Encrypt the data
        encryptedData.encrypt(encryptionType, encryptContent, useOldEncryption);

        // If we constructed with a key to encrypt with, then we should
        // be using EncryptedKey
        if (keyEncryptionKey != null) {
            try {
                EncryptedKey encryptedKey = doEncryptKey(encryptionKey, // key to encrypt
                                                         keyEncryptionKey,
                                                         keyEncryptionType,
                                                         keyInfo);
                encryptedData.setEncryptedKey(encryptedKey);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalArgumentException(e.toString());
            }
        } else if (keyInfo != null) {
            // If not doing EncryptedKey, then use the KeyInfo directly
            encryptedData.setKeyInfo(keyInfo);
        }

        DOMWriteCursor wc;
        if (inPlace) {
            // We want to mutate the original doc, so create a cursor that
            // will just do that
            wc = new DOMWriteCursor(cursor.getDocument());
        } else {
            // Create a new Document to return so we don't disturb the original doc
            wc = new DOMWriteCursor();

            // The copyUnder method starts on the top
            cursor.moveToTop();

            // Does a "deep clone" of the original doc
            wc.copyUnder(cursor);
        }

        // Put the DOM cursor where we want
        wc.moveToXPath(xpath);

        // Convert the new EncryptedData XmlSerializable to XML and put it in
        // its own DOM
        DOMWriteCursor encDataCursor = new DOMWriteCursor();
        encryptedData.toXml(encDataCursor);

        // If we are Type #Content, then the EncryptedData replaces all of the
        // existing children, and we keep the element start and end elements
        // so everything works as expected.  For non-#Content, the EncryptedData
        // replaces the current element.
        if (encryptContent) {
            wc.clear();
            wc.copyUnder(encDataCursor);
        } else {
            // Nothing can be inserted before the top of a document, so
            // if the current cursor position is the top, we remove it
            // and copy-under instead.

            DOMCursor testIfTop = wc.cloneCursor();
            testIfTop.moveToTop();
            if (wc.equals(testIfTop)) {
                // At the top, so copy under
                wc.remove();
                wc.copyUnder(encDataCursor);
            } else {
                // Not at the top, so copy before and remove the element
                wc.copyBefore(encDataCursor);
                wc.remove();
            }
        }

        return wc.getDocument();
    }

    /**
     * Encrypts the key passed to this method using the same settings to 
     * the constructor.  This method cannot be called if separate data 
     * and key encryption keys were given to the constructor.
     *
     * @param keyToEncrypt The key to encrypt
     * @param xpath The location where the EncryptedKey is placed
     * @param insertBefore If true, then the EncryptedKey is inserted just before
     * the element at <code>xpath</code>, otherwise under it
     *
     * @exception <code>IllegalArgumentException</code> Thrown if the <code>doc</code> is invalid.
     * @exception <code>XPathException</code> Thrown if the XPath expression could not be evaluated
     * @exception <code>NoSuchAlgorithmException</code> Thrown if the required key encryption algorithm is not available
     */
    public Document encryptKey(Key keyToEncrypt,
                               XPath xpath,
                               boolean insertBefore)
        throws IllegalArgumentException, NoSuchAlgorithmException, XPathException
    {
        return encryptKey(keyToEncrypt, xpath, insertBefore, false);
    }

    /**
     * Encrypts the key passed to this method using the same settings to 
     * the constructor.  This method cannot be called if separate data 
     * and key encryption keys were given to the constructor.
     *
     * @param keyToEncrypt The key to encrypt
     * @param xpath The location where the EncryptedKey is placed
     * @param insertBefore If true, then the EncryptedKey is inserted just before
     * the element at <code>xpath</code>, otherwise under it
     *
     * @exception <code>IllegalArgumentException</code> Thrown if the <code>doc</code> is invalid.
     * @exception <code>XPathException</code> Thrown if the XPath expression could not be evaluated
     * @exception <code>NoSuchAlgorithmException</code> Thrown if the required key encryption algorithm is not available
     */
    public void encryptKeyInPlace(Key keyToEncrypt,
                                  XPath xpath,
                                  boolean insertBefore)
        throws IllegalArgumentException, NoSuchAlgorithmException, XPathException
    {
        encryptKey(keyToEncrypt, xpath, insertBefore, true);
    }

    private Document encryptKey(Key keyToEncrypt,
                                XPath xpath,
                                boolean insertBefore,
                                boolean inPlace)
        throws IllegalArgumentException, NoSuchAlgorithmException, XPathException
    {
        // The key is encrypted with the data encryption settings, so a separate
        // key encryption key must not have been given.
        if (keyEncryptionKey != null) {
            throw new IllegalArgumentException("Cannot call encryptKey() when both data and " + 
                                               "key encryption keys were given to the constructor");
        }

        // Beginning location for the key is where the DOM cursor should be initially placed,
        // as it could be anywhere in the document.
        if (!cursor.moveToXPath(xpath)) {
            throw new XPathException("XPath expression '" + xpath.getXPath() + "'" + 
                                     " evaluates to nothing");
        }

        EncryptedKey encryptedKey = doEncryptKey(keyToEncrypt, encryptionKey, encryptionType, keyInfo);

        DOMWriteCursor wc;
        if (inPlace) {
            // We want to mutate the original doc, so create a cursor that
            // will just do that
            wc = new DOMWriteCursor(cursor.getDocument());
        } else {
            // Create a new Document to return so we don't disturb the original doc
            wc = new DOMWriteCursor();

            // The copyUnder method starts on the top
            cursor.moveToTop();

            // Does a "deep clone" of the original doc
            wc.copyUnder(cursor);
        }

        // Put the DOM cursor where we want
        wc.moveToXPath(xpath);

        // Convert the new XmlSerializable to XML and put it in
        // its own DOM
        DOMWriteCursor c = new DOMWriteCursor();
        encryptedKey.toXml(c);
        if (insertBefore) {
            wc.copyBefore(c);
        } else {
            wc.copyUnder(c);
        }

        return wc.getDocument();

    }

    private EncryptedKey doEncryptKey(Key keyToEncrypt,
                                      Key encryptionKey,
                                      AlgorithmType encryptionType,
                                      KeyInfo keyInfo) 
        throws NoSuchAlgorithmException 
    {
        EncryptedKey encryptedKey = new EncryptedKey();
        encryptedKey.setCursor(cursor);
        encryptedKey.setKeyToEncrypt(keyToEncrypt);
        encryptedKey.setEncryptionKey(encryptionKey);
        encryptedKey.encrypt(encryptionType);
        if (keyInfo != null) {
            encryptedKey.setKeyInfo(keyInfo);
        }
        return encryptedKey;
    }

    public void useV1_4Encryption() {
        useOldEncryption = true;
    }
}
