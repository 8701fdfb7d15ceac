/*
 * Models the X509IssuerSerial element, which pairs an issuer name with a serial number, both kept
 * as plain strings; fromXml reads them from a DOMCursor and toXml writes them back.
 */
package com.fentelor.xmlsig.elements;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.domutil.elements.ElementImpl;
import com.fentelor.util.Namespaces;

/**
<pre><code>
 &lt;xsd:element name="X509IssuerSerial">
    &lt;xsd:complexType>
      &lt;xsd:sequence>
        &lt;xsd:element name="X509IssuerName" type='xsd:string'/>
        &lt;xsd:element name="X509SerialNumber" type='xsd:string'/>
      &lt;/xsd:sequence>
    &lt;/xsd:complexType>
  &lt;/xsd:element>
</code></pre>
*/
public class X509IssuerSerial extends ElementImpl {

  protected static String name = "X509IssuerSerial";
  protected static String prefix = Namespaces.XMLSIG.getPrefix();
  protected static String uri = Namespaces.XMLSIG.getUri();
  protected static String ns[] = {prefix, uri};
  private static boolean DEBUG = false;
  private String issuerName = null;
  private String serialNumber = null;

  /**
   * Package-private; either value may be null, meaning the matching child element is absent.
   */
  X509IssuerSerial(String issuerName, String serialNumber) {
    this.issuerName = issuerName;
    this.serialNumber = serialNumber;
  }

  public String getIssuerName() {
    return issuerName;
  }

  public String getSerialNumber() {
    return serialNumber;
  }

  public String toString() {
    String s = "[X509IssuerSerial";
    if (issuerName != null) {
      s = s + " X509IssuerName=" + issuerName;
    }
    if (serialNumber != null) {
      s = s + " x509SerialNumber=" + serialNumber;
    }

    s = s + "]";
    return s;
  }

  /**
   * Writes the X509IssuerSerial element under wc and then only the children whose values are
   * non-null, so an object parsed from incomplete XML writes back the same partial element.
   */
  public void toXml(DOMWriteCursor wc) {

    DOMWriteCursor wcc, wccc;

    wcc = wc.addUnder(uri, prefix, name);

    if (issuerName != null) {
      wccc = wcc.addUnder(uri, prefix, "X509IssuerName");
      wccc.setText(issuerName);
    }

    if (serialNumber != null) {
      wccc = wcc.addUnder(uri, prefix, "X509SerialNumber");
      wccc.setText(serialNumber);
    }

  }

  /**
   * Reports presence by turning an IllegalArgumentException from placeCursor into false.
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
   * A missing X509IssuerName or X509SerialNumber child leaves that value null; this method makes
   * no format check on the serial number text.
   */
  public static X509IssuerSerial fromXml(DOMCursor cursor) {

    DOMCursor cc = placeCursor(cursor, name, prefix, uri, ns);

    String issuerName = null;
    String serialNumber = null;

    if (cc.moveToChild(uri, "X509IssuerName")) {
      issuerName = cc.getText();
      cc.moveToParent();
    }
    if (cc.moveToChild(uri, "X509SerialNumber")) {
      serialNumber = cc.getText();
      cc.moveToParent();
    }

    return new X509IssuerSerial(issuerName, serialNumber);
  }
}
