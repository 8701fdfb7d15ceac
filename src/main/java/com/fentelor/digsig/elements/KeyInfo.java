package com.fentelor.digsig.elements;

import com.fentelor.definitions.DigSigDefinitions;
import com.fentelor.digsig.util.DOMHelper;
import com.fentelor.digsig.util.Helper;
import com.fentelor.resource.ResourceFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 *  KeyInfo is an optional attribute used to relay
 *  information about the private key that was used to
 *  create the signature.
 */

public class KeyInfo implements Element {

  Node keyInfoNode = null;
  Node certificateNode = null;
  
  /**
   *  Constructs a KeyInfo object
   *  Sets both keyInfoNode and certificateNode to null
   */
  
  public KeyInfo()
  {
  }

  
  /**
   *  Constructs a KeyInfo object, and sets keyInfoNode
   */
  private KeyInfo(Node keyInfoNode)
  {
    setVerifyingKey(keyInfoNode);
  }
  
  /**
   * Returns the KeyInfo object as a Document
   * @return the KeyInfo in the form of a Document
   */
  public Document toDOM()
  {
    Document doc = ResourceFactory.getXMLResource().createDocument();
    DOMHelper ops = DOMHelper.getInstance();

    org.w3c.dom.Element keyInfo = ops.appendElem(doc, DigSigDefinitions.TAG_KEYINFO);

    if(keyInfoNode != null) {
      Node n = ResourceFactory.getXMLResource().cloneWithOwner(doc, keyInfoNode, true);
      keyInfo.appendChild(n);
    }


    if (certificateNode != null) {
      Node n = ResourceFactory.getXMLResource().cloneWithOwner(doc, certificateNode, true);
      keyInfo.appendChild(n);      
    }
    
    return doc;
  }
  
  
  /**
   * Returns a new KeyInfo from a DOM
   * @param  n  Document to convert into KeyInfo
   */
  public static KeyInfo fromDOM(Node n)
  {
    n = Helper.findNode(n, DigSigDefinitions.TAG_KEYINFO);
    KeyInfo ki = new KeyInfo(n == null ? null : DOMHelper.getInstance().firstElementChild(n));
    if (ki.keyInfoNode != null) ki.setCertificate(DOMHelper.getInstance().nextElementSibling(ki.keyInfoNode));
    return ki;
  }
  

  /**
   * Add verifying key.
   */
  public void setVerifyingKey(Node keyInfoNode)
  {
    this.keyInfoNode = keyInfoNode;
  }
  
  /**
   * Add certificate.
   */
  public void setCertificate(Node certificateNode)
  {
    this.certificateNode = certificateNode;
  }

}
