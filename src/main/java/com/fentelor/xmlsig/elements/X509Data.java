/*
 * Holds the key-identifying data of an XML-Signature X509Data element: an optional issuer/serial
 * pair, subject key identifier, subject name, CRL text, extension element and a certificate chain.
 * Objects are built either directly from certificates or by fromXml, which reads the child
 * elements back from a DOMCursor. toXml writes them out again in a fixed child order. Certificates
 * are kept as parsed X509Certificate objects and are converted to and from Base64 text only at the
 * XML boundary.
 */
package com.fentelor.xmlsig.elements;

import com.fentelor.datatypes.Base64;
import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.domutil.elements.ElementException;
import com.fentelor.domutil.elements.ElementExtension;
import com.fentelor.domutil.elements.ElementImpl;
import com.fentelor.util.Debug;
import com.fentelor.util.Namespaces;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;

public class X509Data extends ElementImpl {

  protected static String name = "X509Data";
  protected static String prefix = Namespaces.XMLSIG.getPrefix();
  protected static String uri = Namespaces.XMLSIG.getUri();
  protected static String ns[] = {prefix, uri};
  private X509IssuerSerial issuerSerial = null;
  private String ski = null;
  private String subjectName = null;
  /**
   * Null when no certificate is present; when set, element 0 is what getCertificate returns, and
   * the array order is the order in which X509Certificate children are written.
   */
  private X509Certificate[] certificate = null;
  private String crl = null;
  private ElementExtension extension = null;

  public X509IssuerSerial getIssuerSerial() {
    return issuerSerial;
  }

  public String getSubjectName() {
    return subjectName;
  }

  /**
   * Returns the first entry of the array, or null when the array itself is null.
   */
  public X509Certificate getCertificate() {
    if (certificate != null)
      return certificate[0];

    return null;
  }

  public X509Certificate[] getCertificateChain() {
    return certificate;
  }

  public X509Data(X509Certificate cert) {
    certificate = new X509Certificate[1];
    certificate[0] = cert;

  }

  /**
   * Copies the array, so later changes to the caller's array do not affect this object; the
   * certificate references themselves are shared.
   */
  public X509Data(X509Certificate[] chain) {
    certificate = new X509Certificate[chain.length];
    System.arraycopy(chain, 0, certificate, 0, chain.length);

  }

  private X509Data() {
  }

  /**
   * Used by fromXml; an empty or null vector leaves certificate null rather than a zero-length
   * array, so getCertificate returns null in that case.
   */
  X509Data(
    X509IssuerSerial issuerSerial,
    String ski,
    String subjectName,
    Vector certificateVector,
    String crl) {
    this.issuerSerial = issuerSerial;
    this.ski = ski;
    this.subjectName = subjectName;

    if (certificateVector != null && certificateVector.size() > 0) {
      certificate = new X509Certificate[certificateVector.size()];
      certificateVector.copyInto(certificate);
    }

    this.crl = crl;
  }

  public ElementExtension getExtension() {
    return extension;
  }

  public void setExtension(ElementExtension extension) {
    this.extension = extension;
  }

  public String toString() {
    String s = "[X509Data";
    if (issuerSerial != null) {
      s = s + " " + issuerSerial;
    }
    if (ski != null) {
      s = s + " X509SKI=" + ski;
    }
    if (subjectName != null) {
      s = s + " X509SubjectName=" + subjectName;
    }
    if (certificate != null) {
      for (int i = 0; i < certificate.length; i++)
        s = s + " X509Certificate=" + certificate[i];
    }
    if (crl != null) {
      s = s + " X509CRL=" + crl;
    }
    if (extension != null) {
      s = s + extension;
    }

    s = s + "]";
    return s;
  }

  public void toXml(DOMWriteCursor wc) {

    DOMWriteCursor wcc;

    wc = wc.addUnder(uri, prefix, name);

    if (issuerSerial != null) {
      issuerSerial.toXml(wc);
    }
    if (ski != null) {
      wcc = wc.addUnder(uri, prefix, "X509SKI");
      wcc.setText(ski);
    }
    if (subjectName != null) {
      wcc = wc.addUnder(uri, prefix, "X509SubjectName");
      wcc.setText(subjectName);
    }

    // Each certificate becomes its own X509Certificate child holding the Base64 of its encoded
    // form; one encoding failure aborts the whole write with an IllegalStateException.
    try {

      if (certificate != null) {
        for (int i = 0; i < certificate.length; i++) {
          DOMWriteCursor c = wc.addUnder(uri, prefix, "X509Certificate");
          c.setText(Base64.encode(certificate[i].getEncoded()));
        }
      }

    } catch (CertificateEncodingException e) {
      Debug.out(e.toString(), Debug.MEDIUM);
      throw new IllegalStateException(e.toString());
    }

    if (crl != null) {
      wcc = wc.addUnder(uri, prefix, "X509CRL");
      wcc.setText(crl);
    }

    if (extension != null) {
      extension.toXml(wc);
    }

  }

  public static X509Data fromXml(DOMCursor cursor) throws ElementException {
    return fromXml(cursor, null);
  }

  public static X509Data fromXml(DOMCursor cursor, ElementExtension ext)
    throws ElementException {

    DOMCursor cc = placeCursor(cursor, name, prefix, uri, ns);

    X509IssuerSerial issuerSerial = null;
    if (X509IssuerSerial.isAnElementIn(cc)) {
      issuerSerial = X509IssuerSerial.fromXml(cc);
    }

    String ski = null;
    String subjectName = null;
    String crl = null;

    // Each optional child is read through cc, and moveToParent brings cc back to the X509Data
    // element so the next lookup starts from the same place.
    if (cc.moveToChild(uri, "X509SKI")) {
      ski = cc.getText();
      cc.moveToParent();
    }
    if (cc.moveToChild(uri, "X509SubjectName")) {
      subjectName = cc.getText();
      cc.moveToParent();
    }

    Vector certificateVector = new Vector();

    try {
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      // A clone is used for the certificate loop so that stepping through siblings does not move
      // cc away from the X509Data element.
      DOMCursor c = cc.cloneCursor();

      for (boolean more = c.moveToChild(uri, "X509Certificate");
        more;
        more = c.moveToSibling(uri, "X509Certificate")) {

        ByteArrayInputStream bais =
          new ByteArrayInputStream(Base64.decode(c.getText()));

        // A single X509Certificate element may hold several concatenated encoded certificates;
        // generation repeats until the decoded bytes are used up, adding each one in document
        // order.
        while (bais.available() > 0)
          certificateVector.add(cf.generateCertificate(bais));

      }
    } catch (CertificateException e) {
      Debug.out(e.toString(), Debug.MEDIUM);
      // A malformed certificate fails the whole parse as an ElementException.
      throw new ElementException(e.toString());
    }

    if (cc.moveToChild(uri, "X509CRL")) {
      crl = cc.getText();
      cc.moveToParent();
    }

    X509Data kd =
      new X509Data(issuerSerial, ski, subjectName, certificateVector, crl);

    // The extension is parsed from cc, which is still positioned at the X509Data element.
    if (ext != null) {
      ElementExtension e = ext.fromXml(cc);
      kd.setExtension(e);
    }
    return kd;
  }

}
