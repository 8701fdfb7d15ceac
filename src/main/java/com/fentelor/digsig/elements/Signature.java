package com.fentelor.digsig.elements;

import com.fentelor.definitions.DigSigDefinitions;
import com.fentelor.digsig.keys.XKeyInfo;
import com.fentelor.digsig.util.DOMHelper;
import com.fentelor.digsig.util.Helper;
import com.fentelor.resource.ResourceFactory;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 *  Signature includes a digital signature represented
 *  as an XML document
 */
public class Signature implements Element {
  private static DOMHelper ops = DOMHelper.getInstance();
  
  private SignedInfo signedInfo;
  private SignatureValue signatureValue;
  private KeyInfo keyInfo = null;
  private Vector objects = null;

  // Key used for signing or verification
  private XKeyInfo signingKey = null;

  private static boolean DEBUG = false;

  /**
   *  Constructor
   */
  public Signature () {
    signedInfo = new SignedInfo();
    signatureValue = new SignatureValue();
    keyInfo = new KeyInfo();
  }

  /**
   *  Constructor
   */
  private Signature (SignedInfo si, SignatureValue sv, KeyInfo ki) {
    signedInfo = si;
    signatureValue = sv;
    keyInfo = ki;
  }
  

  /**
   * Creates an XML Signature from a DOM.
   *
   * @param n The root node of a signature
   * @return  A Signature object, populated with the components found in n.
   */
  
  public static Signature fromDOM(Node n) {
    SignedInfo si = SignedInfo.fromDOM(n);
    SignatureValue sv = SignatureValue.fromDOM(n);
    KeyInfo ki = KeyInfo.fromDOM(n);

    return new Signature(si, sv, ki);
  }

  /**
   * Add a compound object to a signature.
   * @param objects A Ds:object element to be placed within the signature
   */
  public void addObjects(Vector objects) {
    this.objects = objects;
  }

  /**
   * Retrieve the signed information portion
   * @return The SignedInfo object that contains the signed information
   * @see SignedInfo
   */
  public SignedInfo getSignedInfo() {
    return signedInfo;
  }

  /**
   * Retrieve the keyinfo element
   */
  public KeyInfo getKeyInfo() {
    return keyInfo;
  }

  /**
   * Determine whether an object is a Signature, or is a XML signature,
   * by the root node's value.
   */
  public static boolean canHandle(Node n) {
    return DigSigDefinitions.TAG_SIGNATURE.equals(ops.getLocalName(n));
  }

  /**
   * Retrieve an XKeyInfo object, containing the public key used
   * for verification of this signature.
   *
   * @see XKeyInfo
   */
  public XKeyInfo getSigningKey() {
    return signingKey;
  }


  
  /**
   * Sets the signatureMethodURI in signedInfo and the signature element (keyValue)
   *
   * @param signingKey  The key used to sign the document
   */  
  public void setSigningKey(XKeyInfo signingKey) {
    this.signingKey = signingKey;
    signedInfo.setSignatureMethodURI(signingKey.getKeyValue().getSignatureMethodURI());
  }  

  /**
   * Sets the signing key from a key info element and takes the
   * signature method URI from its key value.
   *
   * @param sigKey  The key used to sign the document
   */  
  public void setSigningKey(org.w3c.dom.Element sigKey) {
    this.signingKey = new XKeyInfo(sigKey);
    // sets signedInfo.signatureMethodURI
    signedInfo.setSignatureMethodURI(signingKey.getKeyValue().getSignatureMethodURI());
  }
  /**
   * Set the signature data retrieved during signing process.
   *
   * @param bsig The raw signature, as returned from a JCA Signature object.
   */
  public void setSignatureValue(byte[] bsig) {
    signatureValue.setValue(bsig);
  }

  public Document toDOM() {
    Document doc = ResourceFactory.getXMLResource().createDocument();
    org.w3c.dom.Element e;
    Node n;

    DOMHelper ops = DOMHelper.getInstance();
    org.w3c.dom.Element sig = ops.appendElem(doc, DigSigDefinitions.TAG_SIGNATURE);

    // Put signed information
    e = signedInfo.toDOM().getDocumentElement();
    n = ResourceFactory.getXMLResource().cloneWithOwner(doc, e, true);
    sig.appendChild(n);

    // Put signature
    e = signatureValue.toDOM().getDocumentElement();    
    n = ResourceFactory.getXMLResource().cloneWithOwner(doc, e, true);
    sig.appendChild(n);    

    // Put key information
    e = keyInfo.toDOM().getDocumentElement();
    n = ResourceFactory.getXMLResource().cloneWithOwner(doc, e, true);
    sig.appendChild(n);

    org.w3c.dom.Element object = null;
    // Put objects into a single Object element, created on first use
    int size = objects == null ? 0 : objects.size();
    for (int i=0 ; i < size; i++) {
      e = (org.w3c.dom.Element)objects.elementAt(i);
      n = ResourceFactory.getXMLResource().cloneWithOwner(doc, e, true);
      if (object == null)
        object = ops.appendElem(sig, DigSigDefinitions.TAG_OBJECT);
      object.appendChild(n);
    }
    if (DEBUG) {
      Helper.dump("toDOM Signature", doc);
    }
    return doc;
  }

  SignatureValue getSignatureValue() {
    return signatureValue;
  }

}
