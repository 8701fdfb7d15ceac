/*
 * Expresses the enveloped-signature transform as an XPath filter handed to the parent class,
 * instead of editing the DOM. It uses the same name and URI as the DOM-removing enveloped
 * transform, so whichever of the two is registered later takes both keys.
 */
package com.fentelor.digsig.ops;

import com.prinenex.xpath.XPathException;
import com.fentelor.digsig.util.DOMHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implements the "Enveloped" Transform as an XPath filter.
 *
 */
public class XPathEnvelopedTransform extends XPathTransform
{
  private static DOMHelper ops = DOMHelper.getInstance();

  public static final String NAME = "Enveloped";
  public static final String NAMESPACE_URI = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";
  public static final String[] COMPAT_NAMESPACE_URIs = {
  };

  public XPathEnvelopedTransform() throws XPathException
  {
    // Keeps a node only when neither it nor any ancestor is a dsig:Signature or xkms:ErrorDetail
    // element, so both of those subtrees are left out.
    super("(not(ancestor-or-self::dsig:Signature) and not(ancestor-or-self::xkms:ErrorDetail))", null);
    
  }

  public XAlgorithm getInstance()
  {
    try {
      return new XPathEnvelopedTransform();
    } catch (XPathException e) {
      e.printStackTrace();
      return null;
    }
  }

  public String getName()
  {
    return NAME;
  }

  public String getNamespaceURI()
  {
    return NAMESPACE_URI;
  }

  public String[] getCompatibleNamespaceURIs()
  {
    return COMPAT_NAMESPACE_URIs;
  }

  public Element makeElement(Document doc)
  {
    Element tfm = ops.createElem(doc, "Transform");
    ops.appendAttr(tfm, "Algorithm", getNamespaceURI());
    return tfm;
  }

  /**
   * Keeps no state, so the given element is ignored.
   */
  public void bindElement(Element elem) throws InvalidAlgorithmException
  {
  }
}
