/*
 * Holds the text of a ds:XPath element as an expression string, reading it from a DOMCursor in
 * fromXml and writing it back as element text in toXml.
 */
package com.fentelor.xmlsig.elements;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.domutil.elements.ElementImpl;
import com.fentelor.util.Namespaces;

/**
<pre><code>
The &lt;ds:XPath> element holds the XPath expression of an XPath
transform, for example:

&lt;ds:Reference URI=""&gt;
  &lt;ds:Transforms&gt;
    &lt;ds:Transform Algorithm="http://www.w3.org/TR/1999/REC-xpath-19991116"&gt;
      &lt;ds:XPath xmlns:dsig="http://www.w3.org/2000/09/xmldsig#"
          xmlns:dsig-xpath="http://www.w3.org/2000/09/xmldsig#">
        /descendant-or-self::dsig:Blob[position()=1 and @keyValue="DEADBEEF"]
      &lt;/ds:XPath>
    &lt;/ds:Transform>
  &lt;/ds:Transforms>
  &lt;ds:DigestMethod Algorithm="http://www.w3.org/2000/09/xmldsig-sha1"/>
  &lt;ds:DigestValue>DEADBEEF&lt;/ds:DigestValue>
&lt;/ds:Reference&gt;
</code></pre>
*/
public class XPathElement extends ElementImpl {
  protected static String name = "XPath";
  protected static String prefix = Namespaces.XMLSIG.getPrefix();
  protected static String uri = Namespaces.XMLSIG.getUri();
  protected static String ns[] = {prefix, uri};
  private static boolean DEBUG = false;
  private String xPathExpression;
  private String[] namespaces;

  protected String getXPathExpression() {
   return xPathExpression;
  }

  public void toXml(DOMWriteCursor wc) {
  wc = wc.addUnder(uri, prefix, name);

      wc.setText(xPathExpression);
    }

    /**
     * Uses the element's text as the expression, unchanged by this method; no syntax check happens
     * here.
     */
    public static XPathElement fromXml(DOMCursor cursor) {
      DOMCursor cc = placeCursor(cursor, name, prefix, uri, ns);

      return new XPathElement(cc.getText());
    }

  /**
   * Returns false instead of throwing when placeCursor raises an IllegalArgumentException, which
   * lets Transform.fromXml treat the XPath child as optional.
   */
  public static boolean isAnElementIn(DOMCursor cursor) {
    try {
      placeCursor(cursor, name, prefix, uri, ns);
    } catch (IllegalArgumentException e) {
      return false;
    }
    return true;
  }

  /**
   * Instances come only from fromXml, so the expression is always taken from parsed XML.
   */
  private XPathElement(String xPathExpression) {
  this.xPathExpression = xPathExpression;
  }

  public String toString() {
 return "[XPathElement: " + xPathExpression + "]";
  }

  private XPathElement() {
  }
}
