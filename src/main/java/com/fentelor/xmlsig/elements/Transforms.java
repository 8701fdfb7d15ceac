package com.fentelor.xmlsig.elements;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.domutil.elements.ElementImpl;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.resource.XMLResource;
import com.fentelor.util.Debug;
import com.fentelor.util.Namespaces;
import com.fentelor.xmlsig.elements.transforms.CanonicalizationTransform;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Implements the W3C's XML-Signature <code>Transforms</code> element.
 * <pre><code>
 * &lt;Reference URI="">
 *    &lt;Transforms>
 *       &lt;Transform Algorithm="http://www.w3.org/TR/1999/REC-xslt-19991116">
 *          &lt;ds:Reference Type="http://www.w3.org/TR/1999/REC-xslt-19991116" URI="#example-1"/>
 *       &lt;/Transform>
 *       &lt;Transform Algorithm="http://www.w3.org/TR/2000/CR-xml-c14n-20001026"/>
 *    &lt;/Transforms>
 *    &lt;DigestMethod Algorithm="http://www.w3.org/2000/09/xmldsig#sha1"/>
 *    &lt;DigestValue>j6lwx3rvEPO0vKtMup4NbeVu8nk=&lt;/DigestValue>
 * &lt;/Reference>
 * </code></pre>
 */
public class Transforms extends ElementImpl {

  private static String name = "Transforms";
  private static String prefix = Namespaces.XMLSIG.getPrefix();
  private static String uri = Namespaces.XMLSIG.getUri();
  private static String ns[] = {prefix, uri};
  private Vector transformVector = new Vector();

  /**
   * Creates the XML representation of the Transforms element.
   *
   * @param wc The DOMWriteCursor to use to write out XML.
   */
  public void toXml(DOMWriteCursor wc) {

    wc = wc.addUnder(uri, prefix, name);

    Enumeration enumeration = transformVector.elements();
    while (enumeration.hasMoreElements()) {
      Transform t = (Transform) enumeration.nextElement();
      t.toXml(wc);
    }
  }

  /**
   * Takes the XML representation of the Transforms element and
   * creates a Transforms object.
   *
   * @param cursor The DOMCursor to use to create the new Transforms.
   */
  public static Transforms fromXml(DOMCursor cursor) {

    DOMCursor cc = placeCursor(cursor, name, prefix, uri, ns);

    HmacOutputLength.fromXml(cc);
    cc.getAttribute("Attribute");

    Transforms transforms = new Transforms();
    boolean exitTransformFound = false;
    Vector v = new Vector();

    // parse all the transforms, noting any that transform to an octet stream
    for (boolean more = cc.moveToChild(Transform.uri, Transform.name);
      more;
      more = cc.moveToSibling(Transform.uri, Transform.name)) {
      Transform transform = Transform.fromXml(cc);
      if (transform.transformsToOctetStream()) {
        exitTransformFound = true;
      }
      v.add(transform);
    }

    // make sure all lists contain a transform that transforms to
    // an octet stream.
    if (!exitTransformFound) {
      v.add(new CanonicalizationTransform());
    }
    transforms.addTransforms(v);

    return transforms;
  }

  private void addTransforms(Vector v) {
    transformVector = v;
  }

  public void addTransform(Transform t) {
    transformVector.add(t);
  }

  /**
   * Returns a node-set cursor to the byte array, parsed with a
   * non-validating parser.
   */
  private DOMCursor asCursor(byte[] b) {
    if (Debug.getLevel() >= Debug.HIGH) {
      Debug.out("converting octet stream into node-set", Debug.HIGH);
    }
    XMLResource xmlres = ResourceFactory.getXMLResource();
    InputStream is = new ByteArrayInputStream(b);
    try {
      return new DOMCursor(xmlres.parseXML(is, false /*validating*/));
    } catch (IOException e) {

      throw new IllegalStateException(e.toString());
    }
  }

  /**
   * Transforms the elements of this object on the DOMCursor.
   * NOTE: Depending upon the implementation you may get errors if you
   * try to run the transforms multiple times on the same DOM tree.
   *
   * @param cursor The DOMCursor over which the transforms are executed.
   * @return A byte array of the transformed object, or null if no
   * transform outputs bytes.
   */
  public byte[] transform(DOMCursor cursor) {

    // The transforms work on a copy of the entire context.

    DOMWriteCursor c = new DOMWriteCursor();
    c.copyUnder(cursor);

    // Run the transforms until one outputs bytes.
    Enumeration enumeration = transformVector.elements();
    while (enumeration.hasMoreElements()) {
      Transform t = (Transform) enumeration.nextElement();

      if (Debug.getLevel() >= Debug.ALL) {
        Debug.out("excuting " + t, Debug.ALL);
      }

      if (t.transformsToOctetStream()) {

        // Give Transform the clone, but also point him to
        // where his context lies in the orignal source document
        return t.transformToOctetStream(c, cursor);
      } else {

        t.transformToNodeSet(c, cursor);
      }
    }

    return null;
  }

  /**
   * Transforms the given bytes through all transforms of this object.
   * NOTE: depending on the implementation, you may get errors if you
   * try to run transforms multiple times on the same DOM tree.
   *
   * @param b A byte array that may be the result of a previously executed
   * transform.
   * @return Array of newly transformed bytes
   */
  public byte[] transform(byte[] b) {

    DOMCursor c = null;
    boolean previousReturnedBytes = true;

    // Run all the transforms.
    Enumeration enumeration = transformVector.elements();
    while (enumeration.hasMoreElements()) {
      Transform t = (Transform) enumeration.nextElement();

      if (Debug.getLevel() >= Debug.ALL) {
        Debug.out("excuting " + t, Debug.ALL);
      }
      boolean toBytes = t.transformsToOctetStream();
      if (t.consumesRawOctetStream()) {
        if (!previousReturnedBytes)
          badState(t, (DOMCursor) null);

        if (toBytes)
          b = t.transformToOctetStream(b);
        else
          c = t.transformToNodeSet(b);

      } else {
        // this Transform requires a node-set cursor as input
        if (previousReturnedBytes)
          c = asCursor(b);

        if (c == null)
          badState(t, c);

        if (toBytes)
          b = t.transformToOctetStream(c, null);
        else
          c = t.transformToNodeSet(c, null);
      }

      previousReturnedBytes = toBytes;
    }

    return b;
  }
  private void badState(Transform t, DOMCursor c) {
    throw new IllegalStateException(
      "Transformation order mismatch: " + t + " cannot consume input " + c);
  }

  public String toString() {
    String s = "[Transforms";
    Enumeration enumeration = transformVector.elements();
    while (enumeration.hasMoreElements()) {
      Transform t = (Transform) enumeration.nextElement();
      s = s + t;
    }
    s = s + "]";

    return s;
  }

  /**
   * @return true if an element is found at <code>cursor</code>.
   */
  public static boolean isAnElementIn(DOMCursor cursor) {
    try {
      placeCursor(cursor, name, prefix, uri, ns);
    } catch (IllegalArgumentException e) {
      Debug.out(e.toString(), Debug.ALL);
      return false;
    }
    return true;
  }

}
