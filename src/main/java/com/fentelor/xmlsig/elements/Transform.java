package com.fentelor.xmlsig.elements;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.domutil.elements.ElementExtension;
import com.fentelor.domutil.elements.ElementImpl;
import com.fentelor.util.Namespaces;
import com.fentelor.xmlsig.elements.transforms.TransformFactory;
import com.fentelor.xpath.XPath;

/**
 * Implements the W3C's XML-Signature <code>Transform</code> element.
 * <pre><code>
 *
 * The &lt;Transform> element contains an identifier that describes the
 * transform to be performed.
 * 
 * The &lt;Transform> element has a mandatory "Algorithm" attribute which
 * identifies the transform to be performed.
 * 
 * &lt;Transform Algorithm="URI">
 *    (DSigTransParameterSet)?
 * &lt;/Transform>
 * </code></pre>
 */
abstract public class Transform extends ElementImpl {

  protected static String name = "Transform";
  protected static String prefix = Namespaces.XMLSIG.getPrefix();
  protected static String uri = Namespaces.XMLSIG.getUri();
  protected static String ns[] = {prefix, uri};
  protected XPathElement xPathElement;
  protected ElementExtension extension = null;
  private String algorithmUri;
  private DOMCursor origTransform;

  public abstract boolean transformsToOctetStream();

  public abstract boolean consumesRawOctetStream();

  protected void throwBadState(Transform t, byte[] b) {
    String s =
      "Transform "
      + t
      + " cannot handle "
      + b
      + " input";
    throw new UnsupportedOperationException(s);
  }

  protected void throwBadState(Transform t, DOMCursor c) {
    String s =
      "Transform "
      + t
      + " cannot handle "
      + c
      + " input";
    throw new UnsupportedOperationException(s);
  }

  public abstract byte[] transformToOctetStream(
    DOMCursor clonedCursor,
    DOMCursor origCursor);

  public abstract byte[] transformToOctetStream(byte[] input);

  public abstract DOMCursor transformToNodeSet(
    DOMCursor clonedCursor,
    DOMCursor origCursor);

  public abstract DOMCursor transformToNodeSet(
    byte[] input);

  /**
   * Creates the XML representation of this object.
   *
   * @param wc The DOMWriteCursor to use to write out XML.
   */
  public void toXml(DOMWriteCursor wc) {

    wc = wc.addUnder(uri, prefix, name);

    if (xPathElement != null) {
      xPathElement.toXml(wc);
    }

    wc.setAttribute("Algorithm", algorithmUri);

    if (extension != null) {
      extension.toXml(wc);
    }

  }

  /**
   * Creates a Transform based on the given XML.
   *
   * @param cursor The DOMCursor to use to create the new Transform.
   */
  public static Transform fromXml(DOMCursor cursor) {
    DOMCursor cc = placeCursor(cursor, name, prefix, uri, ns);
    String algo = cc.getAttribute("Algorithm");

    Transform t = TransformFactory.createTransform(algo);
    t.origTransform = cc.cloneCursor();

    if (XPathElement.isAnElementIn(cc)) {
      t.setXPathElement(XPathElement.fromXml(cc));
    }
    ElementExtension ext = t.createExtension();
    if (ext != null) {
      ElementExtension e = ext.fromXml(cc);
      t.setExtension(e);
    }
    return t;
  }

  /* If a particular Transform needs further details, it must subclass
   * this method and return an appropriate extension element, call from
   * Transform.fromXml
   */
  public ElementExtension createExtension() {
    return null;
  }

  public void setExtension(ElementExtension extension) {
    this.extension = extension;
  }

  private void setXPathElement(XPathElement xPathElement) {
    this.xPathElement = xPathElement;
  }

  /**
   * @param algorithmUri The algorithm of this transform.
   */
  public Transform(String algorithmUri) {
    this.algorithmUri = algorithmUri;
  }

  public String toString() {
    String s = "[Transform " + xPathElement;
    if (extension != null) {
      s = s + extension;
    }
    s = s + "]";

    return s;
  }

  /** Return the Reference Location for this Transform based on current cursor
   *  of cloned DOM document.
   * <P>
   *  This is used when the Transform has been parsed in from an XML document.
   *  It finds the same node in the clonedDocument as the one this transform
   *  is supposed to apply aganst.  
   * <P>
   *  If the Transform was parsed from XML, <code>origRef</code> is given and
   *  the Transform lies below it, the matching node in the cloned document
   *  is returned; otherwise null is returned. 
   * 
   * @param clonedRef cursor to cloned source document
   * @param origRef cursor to original source document
   * @return Cursor at the Node where this Transform is positioned, or null
   * @exception IllegalStateException if the node cannot be found in the
   *  cloned document
   */
  public DOMCursor getHereLocation(DOMCursor clonedRef, DOMCursor origRef) 
    throws IllegalStateException {
      
    DOMCursor here = null;
    
    if (origTransform != null && origRef != null) {
      // Compute the relative path (using 'origRef'), stash it 
      // and lookup same node, using 'clonedRef' as the base
      XPath relPath = this.origTransform.createXPath(origRef);
      if (!relPath.getXPath().startsWith("..")) {  
        here = clonedRef.cloneCursor();
        if (!here.moveToXPath(relPath)) {
          throw new IllegalStateException("Could not recover "
            + "transform relPath=" + relPath
            + " origTransform=" + this.origTransform 
            + " origRef=" + origRef 
            + " clonedRef=" + clonedRef);
        }
      }
    }  
  
    return here;
  }
}
