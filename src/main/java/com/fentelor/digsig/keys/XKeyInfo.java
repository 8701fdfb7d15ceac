/*
 * Parses and builds an XML Signature KeyInfo element, holding its key name, key value, retrieval
 * method and X509 data as Java objects. When built from an existing element, the constructor walks
 * each element child, and dispatch looks up a handler by local name. Nested KeyValue content
 * reaches the RSA, HMAC or hardware handlers through a second dispatch. Each setter and add method
 * sets keyInfo to null, so the next getElement call rebuilds the whole element from the held
 * objects.
 */
package com.fentelor.digsig.keys;

import com.fentelor.digsig.encode.EncodingDefinitions;
import com.fentelor.digsig.util.DOMHelper;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.resource.XMLResource;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * XMLDSIG KeyInfo Element.
 */
public class XKeyInfo implements EncodingDefinitions {
    public static String TAG_KEYINFO = "KeyInfo";

    private String TAG_KEYNAME = "KeyName";

    private String TAG_RETRIEVALMETHOD = "RetrievalMethod";

    private String TAG_KEYVALUE = "KeyValue";

    /**
     * One DOM helper shared by every instance; it supplies local names and creates elements.
     */
    private static DOMHelper ops = DOMHelper.getInstance();

    /**
     * Maps an element local name to the handler that consumes it. It is filled by init, and each
     * instance has its own table because the handlers are inner classes that write this object's
     * fields.
     */
    private Hashtable handlers = new Hashtable();

    abstract class KeyInfoHandler {
        abstract void handle(Element elem);
    }

    class KeyNameHandler extends KeyInfoHandler {
        /**
         * Only the first text child becomes the key name, so a name split across several text
         * nodes keeps just its first piece. With no text child, keyName is left unchanged.
         */
        void handle(Element elem) {
            Text nmNode = null;
            NodeList nl = elem.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                if (nl.item(i).getNodeType() == Node.TEXT_NODE) {
                    nmNode = (Text) nl.item(i);
                    break;
                }
            }
            if (nmNode != null) keyName = nmNode.getNodeValue();
        }
    }

    class KeyValueHandler extends KeyInfoHandler {
        /**
         * Only the first element child is re-dispatched, so for a KeyValue holding an RSAKeyValue
         * the RSA handler runs, and any later element siblings are ignored.
         */
        void handle(Element elem) {
            Element elNode = null;
            NodeList nl = elem.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    elNode = (Element) nl.item(i);
                    break;
                }
            }
            if (elNode != null) {
                dispatch(elNode);
            }
        }
    }

    class RetrievalMethodHandler extends KeyInfoHandler {
        /**
         * A RetrievalMethod with at least one element child is wrapped whole, as the
         * RetrievalMethod element itself. One with no element children leaves retrievalMethod
         * unchanged.
         */
        void handle(Element elem) {
            Element e = null;
            NodeList nl = elem.getChildNodes();
            int n = nl.getLength();
            for (int i = 0; i < n; i++) {
                if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    e = (Element) nl.item(i);
                    break;
                }
            }
            if (e != null) {
                retrievalMethod = new XRetrievalMethod(elem);
            }
        }
    }

    class RSAKeyValueHandler extends KeyInfoHandler {
        void handle(Element elem) {
            // Receives the RSAKeyValue element itself and replaces any earlier key value. The HMAC
            // and hardware handlers below overwrite keyValue the same way, so the key value
            // element read last decides the result.
            keyValue = new XRSAKeyValue(elem);
        }
    }

    class X509DataHandler extends KeyInfoHandler {
        /**
         * Each X509Data element adds one entry, so repeated elements accumulate in document order.
         * A CertificateException is printed and that element is skipped, and the constructor still
         * completes.
         */
        void handle(Element elem) {
            try {
                if (x509datas == null) x509datas = new Vector();
                x509datas.addElement(new X509Data(elem));
            } catch (java.security.cert.CertificateException ce) {
                ce.printStackTrace();
            }
        }
    }

    class HMACKeyValueHandler extends KeyInfoHandler {
        void handle(Element elem) {
            keyValue = new XHMACKeyValue(elem);
        }
    }

    class HWKeyValueHandler extends KeyInfoHandler {
        void handle(Element elem) {
            keyValue = new XHWKeyValue(elem);
        }
    }

    /**
     * This state is shared by the handlers, the setters and makeElement. keyInfo is the cached
     * element, and null means it must be rebuilt from the other fields.
     */
    Document doc = null;
    XKeyValue keyValue = null;
    XRetrievalMethod retrievalMethod = null;
    Element keyInfo = null;
    String keyName = null;
    Vector x509datas = null;

    /**
     * The object starts empty, and doc is the owner document used when getElement builds the
     * element.
     */
    public XKeyInfo(Document doc) {
        this.doc = doc;
        init();
    }

    /**
     * init must run before the loop because dispatch reads the handler table. keyInfo keeps the
     * parsed element, so getElement returns it unchanged until a setter clears it.
     */
    public XKeyInfo(Element keyInfo) {
        this.keyInfo = keyInfo;
        this.doc = keyInfo.getOwnerDocument();
        init();
        NodeList nl = keyInfo.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            // Only element children are dispatched, so text and comments between them are skipped.
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                dispatch((Element) nl.item(i));
            }
        }
    }

    private void init() {
        handlers.put(TAG_KEYNAME, new KeyNameHandler());
        handlers.put(TAG_KEYVALUE, new KeyValueHandler());
        // SigningHardware is treated like KeyValue: its first element child is dispatched, for
        // example to the HardwareSigningKey handler.
        handlers.put("SigningHardware", new KeyValueHandler());
        handlers.put(TAG_RETRIEVALMETHOD, new RetrievalMethodHandler());
        handlers.put("RSAKeyValue", new RSAKeyValueHandler());
        handlers.put("X509Data", new X509DataHandler());

        //  extensions
        handlers.put("HMACKeyValue", new HMACKeyValueHandler());
        handlers.put("HardwareSigningKey", new HWKeyValueHandler());
    }

    private void dispatch(Element el) {
        String nodeName = ops.getLocalName(el);
        KeyInfoHandler h = (KeyInfoHandler) handlers.get(nodeName);
        // Names with no entry in the table are ignored without any error.
        if (h != null) h.handle(el);
    }

    //  public accessor methods...

    public Element getElement() {
        // The element is built lazily; a null keyInfo means none exists yet or a setter has
        // invalidated it.
        if (keyInfo == null) makeElement();
        return keyInfo;
    }

    /**
     * Children are appended in a fixed order: RetrievalMethod, KeyName, KeyValue, then each
     * X509Data in insertion order. Null fields add no child, so an empty object yields an empty
     * KeyInfo element.
     */
    private synchronized void makeElement() {
        keyInfo = ops.createElem(doc, TAG_KEYINFO);
        if (retrievalMethod != null) {
            Element e = retrievalMethod.getElement();
            keyInfo.appendChild(e);
        }
        if (keyName != null) {
            Element nmEl = ops.appendElem(keyInfo, TAG_KEYNAME);
            Text txt = doc.createTextNode(keyName);
            nmEl.appendChild(txt);
        }
        if (keyValue != null) {
            Element kvEl = keyValue.getElement();
            keyInfo.appendChild(kvEl);
        }
        if( x509datas != null ) {
            XMLResource xmlres = ResourceFactory.getXMLResource();
            for( int i = 0; i < x509datas.size(); i ++ ) {
                Element x509 = ((X509Data) x509datas.elementAt(i)).getElement();
                // Each X509Data element is passed through cloneWithOwner with the KeyInfo's owner
                // document before being appended, unlike the key value and retrieval method
                // elements, which are appended as returned.
                keyInfo.appendChild(xmlres.cloneWithOwner(keyInfo.getOwnerDocument(), x509, true));
            }
        }
    }

    public synchronized XKeyValue getKeyValue()
    {
        return keyValue;
    }

    /**
     * Returns the same field as getKeyValue.
     */
    public synchronized XKeyValue getXKeyValue()
    {
        return keyValue;
    }


    /**
     * Get the PublicKey data specified in this <code>KeyInfo</code>.
     *
     * @throws NoSuchAlgorithmException If this implementation of the Signature
     *                                  Algorithms do not implement this portion of the Signature Algorithm.
     * @throws InvalidKeyException      If the key is improperly formed, or improper for
     *                                  the current data.
     * @throws InvalidKeySpecException  If the key spec is incorrect.
     */
    public synchronized PublicKey getAsPublicKey()
            throws NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException {
        // With no key value there is nothing to convert, so the caller gets an
        // InvalidKeySpecException rather than a null key. The conversion itself belongs to the
        // XKeyValue subclass.
        if (keyValue == null) throw new InvalidKeySpecException("KeyInfo holds no KeyValue");
        return keyValue.getAsPublicKey();
    }

    /**
     * Get the PrivateKey data specified in this <code>KeyInfo</code>.
     *
     * @throws NoSuchAlgorithmException If this implementation of the Signature
     *                                  Algorithms do not implement this portion of the Signature Algorithm.
     * @throws InvalidKeyException      If the Key is improperly formed or improper for the
     *                                  current operation.
     * @throws InvalidKeySpecException  If the key spec is incorrect.
     */
    public synchronized PrivateKey getAsPrivateKey()
            throws NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException {
        if (keyValue == null) throw new InvalidKeySpecException("KeyInfo holds no KeyValue");
        return keyValue.getAsPrivateKey();
    }

    /**
     * Replacing the key value drops the cached element, as every setter and add method here does,
     * so the next getElement rebuilds it with the new content.
     */
    public synchronized void setKeyValue( XKeyValue keyv ) {
        keyValue = keyv;
        keyInfo = null;
    }

    public synchronized void setKeyName( String name ) {
        // A null name leaves the KeyName child out of the next built element.
        keyName = name;
        keyInfo = null;
    }

    /**
     * Set the retrievalMethod for this KeyInfo.
     */
    public void setRetrievalMethod(XRetrievalMethod retrievalMethod) {
        // A null value leaves the RetrievalMethod child out of the next rebuild.
        this.retrievalMethod = retrievalMethod;
        keyInfo = null;
    }

    public synchronized String getKeyName() {
        return keyName;
    }


    /**
     * Add a cert to the internal collection <code>x509datas</code> of certs
     * in this XKeyInfo.
     *
     * @param cert              The X509Certificate to be added.
     * @throws CertificateException If the X509Certificate cannot be properly parsed.
     */
    public synchronized void addX509( X509Certificate cert )
            throws java.security.cert.CertificateException {
        if( x509datas == null )
            x509datas = new Vector();
        // If parsing the certificate throws, nothing is added and the cached element is kept.
        x509datas.addElement(new X509Data(cert));
        keyInfo = null;
    }

    /**
     * Add an X509Data to the internal collection of certs.
     */
    public synchronized void addX509( X509Data data ) {
        if( x509datas == null ) x509datas = new Vector();
        x509datas.addElement(data);
        keyInfo = null;
    }

    /**
     * Clear the internal collection of certs.
     */
    public synchronized void clearX509s() {
        // Setting the list to null, rather than emptying it, makes enumX509Data return its empty
        // enumeration and makes makeElement skip the X509 step.
        x509datas = null;
        keyInfo = null;
    }

    /**
     * Enumerate the internal collection of certs.
     */
    public synchronized Enumeration enumX509Data() {
        // With no list, an empty enumeration is returned so callers need no null check; calling
        // nextElement on it throws NoSuchElementException.
        if (x509datas == null)
            return new Enumeration() {
                public boolean hasMoreElements() {
                    return false;
                }
                public Object nextElement()
                        throws NoSuchElementException {
                    throw new NoSuchElementException();
                }
            };
        return x509datas.elements();
    }

    public String toString() {
        // Shows the class name and key name, for example "[com.fentelor.digsig.keys.XKeyInfo:
        // signer]"; an unset name prints as null.
        return new StringBuffer().append("[").append(getClass().getName()).append(": ").append(keyName).append("]").
                toString();
    }

}
