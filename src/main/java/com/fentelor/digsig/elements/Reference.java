package com.fentelor.digsig.elements;

import com.fentelor.definitions.DigSigDefinitions;
import com.fentelor.digsig.encode.EncodingHelper;
import com.fentelor.digsig.ops.XDigest;
import com.fentelor.digsig.ops.XPathTransform;
import com.fentelor.digsig.util.DOMHelper;
import com.fentelor.digsig.util.Helper;
import com.fentelor.resource.ResourceFactory;

import java.util.NoSuchElementException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 *  XML Signature Reference element
 *
 */
public class Reference implements Element {
  private Transforms transforms;
  private XDigest digestMethod;
  private String id;
  private String digestValue;
  // element the reference's XPointer is evaluated against in applyXPath()
  private org.w3c.dom.Element target;

  private static boolean DEBUG = false;
  
  Reference(String id) { this.id = id; }

  void setTransforms(Transforms transforms) {this.transforms = transforms;};
  void setDigestMethod(XDigest xdigest) {digestMethod = xdigest;};
  Transforms getTransforms() {return transforms;};
  String getDigestValue() {
    if (digestValue == null) {
      byte[] digest = digestMethod.getDigest(transforms.getResult());
      digestValue = EncodingHelper.encode(digest, 1);
    }
    return digestValue;
  }


  /**
   * Set the target org.w3c.dom.element that this Reference will
   * "refer" to.
   *
   * @param element The element that this Reference will point to.
   */
  public void setTarget(org.w3c.dom.Element Element) {
    this.target = Element;
  }

  /**
   * Apply an Xpointer as specified in the reference "URI" parameter to the 
   * target.
   */
  Node applyXPath() throws NoSuchElementException {

    if(DEBUG) {
      Helper.dump("applyXPath", target);
    }
    
    try {
      // work on a copy of target's tree, as the transforms change what they are given
      Node root = target;
      while (root.getParentNode() instanceof org.w3c.dom.Element) root = root.getParentNode();
      Document work = ResourceFactory.getXMLResource().createDocument();
      work.appendChild(work.importNode(root, true));
      return XPathTransform.evalXPointer(work.getDocumentElement(),id);
    } catch (Exception e) {
      e.printStackTrace();
      throw new NoSuchElementException(e.getMessage());
    }
  }
  
  /**
   * Returns a new Reference from an existing Document
   * @param   n   Document to convert into Reference
   * @return  new Reference object
   */
  static Reference fromDOM(Node n) {
    DOMHelper ops = DOMHelper.getInstance();
    if (!DigSigDefinitions.TAG_REFERENCE.equals(ops.getLocalName(n)))
      throw new Error("This is not a Reference node " + n);

    Transforms transforms = Transforms.fromDOM(Helper.findNode(n, DigSigDefinitions.TAG_TRANSFORMS));
    Reference ref = new Reference(((org.w3c.dom.Element)n).getAttribute(DigSigDefinitions.ATTR_URI));
    ref.setTransforms(transforms);
    Node dm = Helper.findNode(n, DigSigDefinitions.TAG_DIGESTMETHOD);
    try { ref.setDigestMethod(XDigest.getXDigest(((org.w3c.dom.Element)dm).getAttribute(DigSigDefinitions.ATTR_ALGORITHM))); }
    catch (java.security.NoSuchAlgorithmException e) { throw new Error(e.toString()); }
    ref.setTarget((org.w3c.dom.Element)n);
    return ref;
  }

  /**
   * Converts this Reference object into a Document
   * @return the Reference object as a Document
   */
  public Document toDOM() {
    Document doc = ResourceFactory.getXMLResource().createDocument();
    DOMHelper ops = DOMHelper.getInstance();
    org.w3c.dom.Element ref = ops.appendElem(doc, DigSigDefinitions.TAG_REFERENCE);

    ref.setAttribute(DigSigDefinitions.ATTR_URI, id);
        
    org.w3c.dom.Element e = transforms.toDOM().getDocumentElement();
    Node n = ResourceFactory.getXMLResource().cloneWithOwner(doc, e, true);
    ref.appendChild(n);

    org.w3c.dom.Element dm = ops.appendElem(ref, DigSigDefinitions.TAG_DIGESTMETHOD);
    ops.appendAttr(dm, DigSigDefinitions.ATTR_ALGORITHM,
          digestMethod.getNamespaceURI());
          
    org.w3c.dom.Element dv = ops.appendElem(ref, DigSigDefinitions.TAG_DIGESTVALUE);
    Text txt = doc.createTextNode(getDigestValue());
    dv.appendChild(txt);
        
    return doc;
  }

}
