/*
 * Implements the enveloped-signature transform by walking a DOM subtree depth-first, detaching
 * every XML Signature element in place, and returning the same node it was given. Each registry
 * lookup hands out a fresh instance, so the element stored by bindElement is not shared between
 * callers; that element is used only for debug output.
 */
package com.fentelor.digsig.ops;

import com.prinenex.xpath.XPathException;
import com.fentelor.digsig.util.DOMHelper;
import com.fentelor.resource.DOMOperations;
import com.fentelor.xmlsig.util.Helper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implements the "Enveloped" Transform.
 *
 */
public class XEnvelopedTransform extends XTransform
{
  private static boolean DEBUG = false;
  private static DOMHelper ops = DOMHelper.getInstance();
  private static DOMOperations domOps = new DOMOperations();

  public static final String NAME = "Enveloped";
  public static final String NAMESPACE_URI = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";
  public static final String[] COMPAT_NAMESPACE_URIs = {
  };
  private Element bindElement;

  public XEnvelopedTransform() throws XPathException
  {
  }

  public XAlgorithm getInstance()
  {
    try {
      return new XEnvelopedTransform();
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
    // Builds a Transform element whose Algorithm attribute is this transform's namespace URI,
    // ready to be placed in a signature.
    Element tfm = ops.createElem(doc, "Transform");
    ops.appendAttr(tfm, "Algorithm", getNamespaceURI());
    return tfm;
  }

  public void bindElement(Element elem) throws InvalidAlgorithmException
  {
    if (DEBUG) System.err.println("Binding element to: "+elem);
    this.bindElement = elem;
    if (DEBUG) {
      Node node = elem;
      while (node != null) {
        System.err.println("Parent: "+node);
        node = node.getParentNode();
      }
    }
  }

  private boolean isSig(Node node)
  {
    // Matches on local name and namespace, not on prefix. A ds:Signature element and an unprefixed
    // Signature under a default xmldsig namespace both match, but a Signature element in no
    // namespace does not.
    return node.getNodeType() == Node.ELEMENT_NODE &&
      "Signature".equals(domOps.getLocalName(node)) &&
      "http://www.w3.org/2000/09/xmldsig#".equals(domOps.getNamespaceURI(node));
  }

  public Node transform(Node node)
  {
    if (DEBUG) {
      if (bindElement == null)
        System.err.println("Has NO bound element");
      else
        System.err.println("Has a bound element");
      Helper.showHere();
      System.err.println("Transform " + node);
    }

    process(node);

    return node;
  }

  private void process(Node node)
  {
    // A matched node is detached from its parent, yet its own children are still walked below.
    // Detaching it already takes its whole subtree out of the document, so nested signatures are
    // gone either way.
    if (isSig(node)) {
      if (DEBUG) System.err.println("removing "+node);
      Node parent = node.getParentNode();
      parent.removeChild(node);
    }

    Node child = node.getFirstChild();

    while (child != null) {
      // take the sibling first, a removed child no longer has one
      Node next = child.getNextSibling();
      process(child);
      child = next;
    }
  }
}
