package com.fentelor.digsig.elements;

import com.fentelor.definitions.DigSigDefinitions;
import com.fentelor.digsig.ops.XAlgorithm;
import com.fentelor.digsig.ops.XCanonicalize;
import com.fentelor.digsig.ops.XTransform;
import com.fentelor.digsig.util.DOMHelper;
import com.fentelor.resource.ResourceFactory;

import java.security.NoSuchAlgorithmException;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 *  XML Signature Transforms element
 *
 */
public class Transforms implements Element {
  private Vector transforms;
  private byte[] result;

  Transforms() {transforms = new Vector();}

  void appendTransform(XAlgorithm transform) {
    transforms.addElement(transform);
  }
  
  /**
   * Iterate through all of the transform elements and perform
   * each transform. Canonicalizers store their output in result.
   */
  void applyTransforms(Node node) {
    int size = transforms.size();
    Node tmp = node;
    for (int i=0;i<size;i++) {
      XAlgorithm algorithm = (XAlgorithm)transforms.elementAt(i);
      if (algorithm instanceof XCanonicalize)
        result = ((XCanonicalize)algorithm).getCanonicalForm(tmp);
      else if (algorithm instanceof XTransform)
        tmp = ((XTransform)algorithm).transform(tmp);
    }
  }

  /**
   * Creates a new Transforms object from a DOM.
   *
   * @param n A XML transforms object to be placed within a signature
   * @return a new Transforms object generated from XML n
   */
  static Transforms fromDOM(Node n) {
    DOMHelper ops = DOMHelper.getInstance();

    if (!DigSigDefinitions.TAG_TRANSFORMS.equals(ops.getLocalName(n)))
      throw new Error("This is not a Transforms node " + n);
    
    Transforms tfms = new Transforms();

    for (Node m = ops.firstElementChild(n); m != null;
         m = ops.nextElementSibling(m)) 
    {
      String uri = ((org.w3c.dom.Element)m).getAttribute(DigSigDefinitions.ATTR_ALGORITHM);
      try {

        // canonicalizers are also items we can parse as transforms.

        XAlgorithm transform = XAlgorithm.getXAlgorithm(uri);
        if (transform instanceof XTransform) ((XTransform)transform).bindElement((org.w3c.dom.Element)m);
        tfms.appendTransform(transform);
      } catch (java.security.GeneralSecurityException e) {
        throw new Error(e.toString());
      }
    }
    return tfms;
  }

  /**
   * Creates a new Transforms object in the form of a DOM
   */
  public Document toDOM() {
    Document doc = ResourceFactory.getXMLResource().createDocument();
    DOMHelper ops = DOMHelper.getInstance();
    org.w3c.dom.Element tfms = ops.appendElem(doc, DigSigDefinitions.TAG_TRANSFORMS);

    int size = transforms.size();
    for (int i=0; i < size; ++i) {
      XAlgorithm algorithm = (XAlgorithm)transforms.elementAt(i);
      org.w3c.dom.Element tfm;
      if (algorithm instanceof XCanonicalize) {
        tfm = ops.appendElem(tfms, DigSigDefinitions.TAG_TRANSFORM);
        ops.appendAttr(tfm, DigSigDefinitions.ATTR_ALGORITHM,
              ((XCanonicalize)algorithm).getNamespaceURI());
      } else if (algorithm instanceof XTransform) {
        tfm = ((XTransform)algorithm).makeElement(doc);
        tfms.appendChild(tfm);
      }
    }
    return doc;
  }

  byte[] getResult() {
    return result;
  }
}
