package com.fentelor.digsig.elements;

import com.fentelor.definitions.DigSigDefinitions;
import com.fentelor.digsig.encode.EncodingHelper;
import com.fentelor.digsig.util.DOMHelper;
import com.fentelor.digsig.util.Helper;
import com.fentelor.resource.ResourceFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 *  SignatureValue contains the calculated signature
 */
public class SignatureValue implements Element {
  private static DOMHelper ops = DOMHelper.getInstance();
  
  private String id = null;
  private byte[] value;

  /**
   * Set the signature value base64 encoded value so that it can be
   * added to a document.
   *
   * @param value The actual digital signature, in the form of a binary byte array.
   */
  public void setValue(byte[] value) {
    this.value = value;
  }

  // Only used in fromDOM
  void setId(String id) {
    this.id = id;
  }

  public Document toDOM() {
    Document doc = ResourceFactory.getXMLResource().createDocument();
    DOMHelper ops = DOMHelper.getInstance();
    org.w3c.dom.Element e = ops.appendElem(doc, DigSigDefinitions.TAG_SIGNATUREVALUE);

    if (id != null)
      e.setAttribute(DigSigDefinitions.ATTR_ID, id);

    String s = EncodingHelper.encode(value, 1);
    Text txt = doc.createTextNode(s);
    e.appendChild(txt);
    return doc;
  }

  /**
   * Returns a new SignatureValue whose only containing the id, if any
   * @param n document to be convterted
   * @return new SignatureValue
   */
  static public SignatureValue fromDOM(Node n) {
    SignatureValue sv = new SignatureValue();
    n = Helper.findNode(n, DigSigDefinitions.TAG_SIGNATUREVALUE);
    if (n != null) {
      String s = ((org.w3c.dom.Element)n).getAttribute(DigSigDefinitions.ATTR_ID);
      sv.setId(s);
    }
    return sv;
  }

}
