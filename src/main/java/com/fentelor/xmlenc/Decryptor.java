package com.fentelor.xmlenc;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.domutil.elements.ElementException;
import com.fentelor.xmlenc.elements.EncryptedData;
import com.fentelor.xmlenc.elements.EncryptedKey;
import com.fentelor.xmlenc.tools.ConversionException;
import com.fentelor.xmlenc.tools.Converter;
import com.fentelor.xmlsig.KeyInfo;
import com.fentelor.xpath.XPath;
import com.fentelor.xpath.XPathException;

import java.security.Key;
import java.security.NoSuchAlgorithmException;

import org.w3c.dom.Document;

/**
 * This class provides easy access to the decryption engine.  Normally, you will create 
 * an instance of this class, optionally call the <code>getKeyInfo()</code> method to 
 * examine the <code>KeyInfo</code> contained in the <code>EncryptedData</code> element,
 * set the decryption key (if not set in the constructor), and then call the <code>decrypt()</code> or
 * <code>decryptInPlace()</code> method.
 * <p>
 * The <code>EncryptedData</code> element to decrypt is identified by an XPath expression
 * that is required in the constructor.
 */
public class Decryptor {

    private DOMCursor cursor;
    private Key decryptionKey;
    private XPath xpath;
    private EncryptedData encryptedData;
    private EncryptedKey encryptedKey;
    private KeyInfo keyInfo;

    /**
     * Constructs a new <code>Decryptor</code>, with the encrypted data in <code>doc</code>.
     * The <code>EncryptedData</code> element to decrypt is identified by the passed XPath
     * parameter.
     */
    public Decryptor(Document doc,
                     Key decryptionKey,
                     XPath xpath)
        throws IllegalArgumentException, NoSuchAlgorithmException
    {
        this.cursor = new DOMWriteCursor(doc);
        this.decryptionKey = decryptionKey;
        this.xpath = xpath;
    }

    /**
     * Constructs a new <code>Decryptor</code>, with the encrypted data in <code>doc</code>.
     * The <code>EncryptedData</code> element to decrypt is identified by the passed XPath
     * parameter.
     */
    public Decryptor(Document doc,
                     XPath xpath)
        throws IllegalArgumentException, NoSuchAlgorithmException
    {
        this(doc, null, xpath);
    }

    /**
     * Sets the decryption key.
     */
    public void setDecryptionKey(Key decryptionKey) {
        this.decryptionKey = decryptionKey;
    }

    /**
     * Returns the <code>KeyInfo</code> element contained in the <code>Key Info</code> 
     * element inside the <code>Encrypted Data</code> element in the XPath given in the 
     * constructor.  If no <code>Key Info</code> element exists, <code>null</code> is 
     * returned.
     * <p>
     * This method is for use when you need to know the info from the <code>KeyInfo</code> 
     * before the decryption key can be created.  The caller could then create the 
     * decryption key, set it into this object, and then call {@link #decrypt} or 
     * {@link #decryptInPlace}.
     */
    public KeyInfo getKeyInfo() 
        throws IllegalArgumentException, XPathException
    {
        if (keyInfo == null) {
            // It's ambiguous as to whether the KeyInfo is contained inside the EncryptedData
            // or the the EncryptedKey.  So, here we determine which is used and return it.
            try {
                loadEncryptedData();
                EncryptedKey ekey = encryptedData.getEncryptedKey();
                if (ekey != null) {
                    keyInfo = ekey.getKeyInfo();
                } else {
                    keyInfo = encryptedData.getKeyInfo();
                }
            } catch (IllegalArgumentException e) {
                // Not usable as an EncryptedData, so try it as an EncryptedKey
                loadEncryptedKey();
                keyInfo = encryptedKey.getKeyInfo();
            }
        }
        return keyInfo;
    }        

    /**
     * Decrypts <code>EncryptedData</code> or <code>EncryptedKey</code> as needed and 
     * returns the decrypted <code>Document</code>.  A new <code>Document</code> is returned.
     *
     * @exception <code>IllegalArgumentException</code> Thrown if the <code>EncryptedData</code>
     * or its key is invalid
     * @exception <code>NoSuchAlgorithmException</code> Thrown if the required decryption algorithm is not available
     * @exception <code>XPathException</code> Thrown if the XPath expression could not be evaluated
     *
     * @see #decryptInPlace
     */
    public Document decrypt() 
        throws IllegalArgumentException, NoSuchAlgorithmException, XPathException
    {
        return decrypt(false);
    }        

    /**
     * Decrypts the key in <code>EncryptedKey</code> and returns that key.  
     * This is useful when the accompanying <code>KeyInfo</code> does not have
     * enough information to create the actual decryption key (so, it cannot
     * be passed to the constructor.)  The caller can call this method in one
     * step (versus <code>getKeyInfo</code> and <code>decrypt</code>).
     *
     * @exception <code>IllegalArgumentException</code> Thrown if the <code>EncryptedKey</code> or the decryption key is invalid
     * @exception <code>NoSuchAlgorithmException</code> Thrown if the required decryption algorithm is not available
     * @exception <code>XPathException</code> Thrown if the XPath expression could not be evaluated
     */
    public Key decryptKey() 
        throws IllegalArgumentException, NoSuchAlgorithmException, XPathException
   {
        if (decryptionKey == null) {
            throw new IllegalArgumentException("Decryption key is not set");
        }

        loadEncryptedKey();
        encryptedKey.setDecryptionKey(decryptionKey);
        encryptedKey.decrypt();
        return encryptedKey.getDecryptedKey();
    }        

    /**
     * Decrypts <code>EncryptedData</code> or <code>EncryptedKey</code> as needed and then
     * modifies the encrypted <code>Document</code> and returns.  
     *
     * @exception <code>IllegalArgumentException</code>Thrown if the <code>EncryptedData</code>
     * or its key is invalid
     * @exception <code>NoSuchAlgorithmException</code> Thrown if the required decryption algorithm is not available
     * @exception <code>XPathException</code> Thrown if the XPath expression could not be evaluated
     *
     * @see #decrypt
     */
    public void decryptInPlace() 
        throws IllegalArgumentException, NoSuchAlgorithmException, XPathException
   {
        decrypt(true);
    }        

    private Document decrypt(boolean inPlace) 
        throws IllegalArgumentException, XPathException, NoSuchAlgorithmException
    {
        // Try to decrypt.  On failure, try again using the old algorithms;
        // if that fails too, the original exception is thrown.
        try {
            return internalDecrypt(inPlace, false);
        } catch (XPathException e) {
            // We might have data encrypted with the old engine...try again
            try {
                return internalDecrypt(inPlace, true);
            } catch (Throwable discard) {
                throw e;
            }
        } catch (NoSuchAlgorithmException e) {
            // We might have data encrypted with the old engine...try again
            try {
                return internalDecrypt(inPlace, true);
            } catch (Throwable discard) {
                throw e;
            }
        } catch (RuntimeException e) {
            // We might have data encrypted with the old engine...try again
            try {
                return internalDecrypt(inPlace, true);
            } catch (Throwable discard) {
                throw e;
            }
        }
    }

    private Document internalDecrypt(boolean inPlace, boolean useOldDecrypt) 
        throws IllegalArgumentException, XPathException, NoSuchAlgorithmException
    {
        if (decryptionKey == null) {
            throw new IllegalArgumentException("Decryption key is not set");
        }

        loadEncryptedData();

        // See if the key to decrypt the data is contained in an EncryptedKey element 
        // inside the KeyInfo element.
        Key key = null;
        EncryptedKey ekey = encryptedData.getEncryptedKey();
        if (ekey != null) {
            ekey.setDecryptionKey(decryptionKey);
            ekey.decrypt();
            key = ekey.getDecryptedKey();
        } else {
            key = decryptionKey;
        }
        encryptedData.setKey(key);
        encryptedData.decrypt(useOldDecrypt);

        DOMWriteCursor wc;
        if (inPlace) {
            // In place...use our document as is
            wc = new DOMWriteCursor(cursor.getDocument());
        } else {
            // Copy the document
            wc = new DOMWriteCursor();
            cursor.moveToTop();
            wc.copyUnder(cursor);
        }

        // Put the DOM cursor where we want
        wc.moveToXPath(xpath);

        String decryptedData = encryptedData.getDecryptedData();
        try {
            if (encryptedData.isContentType()) {
                // If we are using #Content, then the decrypted
                // data is added as content of the current node.
                Converter.stringToXmlContent(decryptedData, wc);
            } else {
                // Otherwise we need to replace the EncryptedData and
                // take the result as the top-level node
                Converter.stringToXmlElement(decryptedData, wc);
            }
            return wc.getDocument();
        } catch (ConversionException e) {
            throw new IllegalArgumentException(e.toString() + 
                                               " (most likely the decryption key is incorrect)");
        }
    }

    private void loadEncryptedData() 
        throws IllegalArgumentException, XPathException
    {
        if (encryptedData == null) {
            // Put the cursor where requested
            if (!cursor.moveToXPath(xpath)) {
                throw new XPathException("XPath expression '" + xpath.getXPath() + "'" + 
                                         " evaluates to nothing");
            }

            try {
                encryptedData = EncryptedData.fromXml(cursor);
            } catch (ElementException e) {
                throw new IllegalArgumentException(e.toString());
            }

            // If we are doing #Content decryption, probably the XPath expression was written wrong, 
            // so we should bail-out early with a nice exception rather than failing later when
            // we do a decrypt()
            if (encryptedData.isContentType()) {
                DOMCursor dataPos = cursor.cloneCursor();
                if (dataPos.moveToSibling(1) ||
                    dataPos.moveToSibling(-1)) 
                {
                    throw new IllegalArgumentException("EncryptedData with #Content Type must not have " + 
                                                       "siblings");
                }
                if (!dataPos.moveToParent()) {
                    throw new IllegalArgumentException("EncryptedData with #Content Type must not be " + 
                                                       "the document element");
                }
            }
        }
    }

    private void loadEncryptedKey() 
        throws IllegalArgumentException, XPathException
    {
        if (encryptedKey == null) {
            // Put the cursor where requested
            if (!cursor.moveToXPath(xpath)) {
                throw new XPathException("XPath expression '" + xpath.getXPath() + "'" + 
                                         " evaluates to nothing");
            }

            try {
                encryptedKey = EncryptedKey.fromXmlStatic(cursor);
            } catch (ElementException e) {
                throw new IllegalArgumentException(e.toString());
            }
        }
    }

}
