/*
 * Models the XML Signature KeyInfo element as arrays of KeyName, KeyValue and X509Data children
 * plus an optional extension, and converts between it and the com.fentelor.xmlsig.KeyInfo value
 * object. fromXml gathers each child kind into a Vector by walking matching sibling elements. The
 * private constructor then copies those Vectors into arrays, and toXml writes the arrays back out
 * in a fixed order. Most getters read only the first entry of each array. getKeyValue falls back
 * to explodeCertificate, which replaces the names and values with ones derived from the first
 * certificate.
 */
package com.fentelor.xmlsig.elements;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.domutil.elements.ElementException;
import com.fentelor.domutil.elements.ElementExtension;
import com.fentelor.domutil.elements.ElementImpl;
import com.fentelor.util.Debug;
import com.fentelor.util.Namespaces;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * This class represents the KeyInfo XML element.
 */
public class KeyInfo extends ElementImpl{

    /** Name of XML element */
    public final static String name = "KeyInfo";

    /** XML prefix for this element type. */
    protected final static String prefix = Namespaces.XMLSIG.getPrefix();

    /** Uri for this element type. */
    public final static String uri = Namespaces.XMLSIG.getUri();

    /** Used to pass around namespace information for this element. */
    protected final static String[] ns = {prefix, uri};

    /** A set of <ds:KeyName> elements */
    private KeyName[] keyName = null;
    /**
     * A null array means the child kind is absent. The add methods grow these arrays by one entry
     * per call.
     */
    private KeyValue[] keyValue = null;
    private X509Data[] x509Data = null;
    /**
     * Optional extension content, filled by fromXml only when the caller passes a prototype
     * extension.
     */
    private ElementExtension extension = null;

    /**
     * An instance built here has every field null, so toXml writes nothing for it and returns
     * null.
     */
    public KeyInfo() {}

    /**
     * Each part of the value object becomes a single-element array, and only when that part is
     * present. The certificate chain, issuer/serial and subject name are combined into one
     * X509Data.
     */
    public KeyInfo(com.fentelor.xmlsig.KeyInfo keyInfo)  {
       if (keyInfo.getKeyName() != null) {
            keyName = new KeyName[] {new KeyName(keyInfo.getKeyName())};
       }

       if (keyInfo.getKeyValue() != null) {
            keyValue = new KeyValue[] {new KeyValue(keyInfo.getKeyValue())};
       }

       // The chain is copied into a Vector for the X509Data constructor. It stays null for a null
       // or empty chain, so an empty chain alone never creates X509Data.
       java.util.Vector certVector = null;
       java.security.cert.X509Certificate[] certs = keyInfo.getCertificateChain();
       if ((certs != null) && (certs.length > 0)){
           certVector = new java.util.Vector();
           for (int i = 0; i < certs.length; i++) {
               certVector.add( certs[i]);
           }
       }
       // The serial number is used only when an issuer name exists.
       X509IssuerSerial is = null;
       if (keyInfo.getIssuerName() != null) {
           is = new X509IssuerSerial( keyInfo.getIssuerName(), keyInfo.getSerialNumber());
       }
       String subject = keyInfo.getSubjectName();

       // For example, with only a subject name set, x509Data gets one entry whose issuer/serial
       // and certificates are null.
       if ((certVector != null) || (is != null) || (subject != null)) {

           X509Data data = new X509Data(is, null, subject, certVector, null);
           x509Data = new X509Data[] {data};
       }
    }

    /**
     * Converts back to the value object from the first entry of each array only.
     */
    public com.fentelor.xmlsig.KeyInfo getKeyInfo() {
        com.fentelor.xmlsig.KeyInfo keyInfo = new com.fentelor.xmlsig.KeyInfo();

        if ((keyName != null) && (keyName.length > 0)) {
            keyInfo.setKeyName( keyName[0].getKeyName());
        }

        if ((keyValue != null) && (keyValue.length > 0)) {
            keyInfo.setKeyValue(keyValue[0].getPublicKey());
        }
        // A certificate chain wins over the first X509Data; subject and issuer/serial are copied
        // only when there is no chain.
        java.security.cert.X509Certificate certs[] = getCertificateChain();
        if ((certs != null) && (certs.length > 0)) {
            keyInfo.setCertificateChain(certs);

        }
        else if ((x509Data != null) && (x509Data.length > 0)){
             X509Data data = x509Data[0];

             if (data.getSubjectName() != null) {
                 keyInfo.setSubjectName(data.getSubjectName());
             }
             X509IssuerSerial is = data.getIssuerSerial();
             if ((is != null) && (is.getIssuerName() != null)) {
                 keyInfo.setIssuerSerial(is.getIssuerName(), is.getSerialNumber());
             }
       }
       return keyInfo;
    }

    /**
     * Returns the first key value. If there is none, the key value is derived from the first
     * certificate, which also replaces the key names. The result is null when neither exists.
     */
    public KeyValue getKeyValue() {
        if (keyValue != null) {
      return keyValue[0];
    }
        explodeCertificate();
        return ((keyValue != null) ? keyValue[0] : null);
    }


    /**
     * Appends by copying into an array one longer. For example, with two values, temp has length 3
     * and the new value lands at index 2, so the first entry read by getKeyValue is unchanged.
     */
    public void addKeyValue(PublicKey publicKey) {
      int len = (keyValue == null) ? 0 : keyValue.length;
      KeyValue[] temp = new KeyValue[len + 1];
      temp[len] = new KeyValue(publicKey);
      if (len > 0) System.arraycopy(keyValue, 0, temp, 0, len);
      keyValue = temp;
    }

    /**
     * Each call adds a separate X509Data entry. getCertificate and getCertificateChain look only
     * at the first entry.
     */
    public void addCertificate(X509Certificate cert) {
      int len = (x509Data == null) ? 0 : x509Data.length;
      X509Data[] temp = new X509Data[len + 1];
      temp[len] = new X509Data(cert);
      if (len > 0) System.arraycopy(x509Data, 0, temp, 0, len);
      x509Data = temp;
    }

    public void addCertificateChain(X509Certificate[] chain) {
      int len = (x509Data == null) ? 0 : x509Data.length;
      X509Data[] temp = new X509Data[len + 1];
      temp[len] = new X509Data(chain);
      if (len > 0) System.arraycopy(x509Data, 0, temp, 0, len);
      x509Data = temp;
    }

    public X509Certificate getCertificate() {
      return (x509Data != null) ? x509Data[0].getCertificate() : null;
    }

    public X509Certificate[] getCertificateChain() {
      return (x509Data != null) ? x509Data[0].getCertificateChain() : null;
    }

    /**
     * Used by fromXml. Only the name, value and X509Data vectors are stored and the other four are
     * ignored. Empty vectors leave the fields null so that toXml treats them as absent.
     */
    private KeyInfo(Vector keyNameVector,
                    Vector keyValueVector,
                    Vector retrievalMethodVector,
                    Vector x509DataVector,
                    Vector pgpDataVector,
                    Vector spkiDataVector,
                    Vector mgmtDataVector) {

        if (keyNameVector != null && keyNameVector.size() > 0) {
          keyName = new KeyName[keyNameVector.size()];
          keyNameVector.copyInto(keyName);
        }

        if (keyValueVector != null && keyValueVector.size() > 0) {
          keyValue = new KeyValue[keyValueVector.size()];
          keyValueVector.copyInto(keyValue);
        }

        if (x509DataVector != null && x509DataVector.size() > 0) {
          x509Data = new X509Data[x509DataVector.size()];
          x509DataVector.copyInto(x509Data);
        }
    }

    public ElementExtension getExtension() {
        return this.extension;
    }

  public void setExtension(ElementExtension ext) {
        this.extension = ext;
  }

  /**
   * Replaces the key names and key values with a single KeyValue holding
   * the public key of the first certificate, if there is one.
   */
   public void explodeCertificate() {
    X509Certificate cert = getCertificate();
        if( cert == null) return;

    // Existing names and values are discarded, not appended to. Later toXml output carries this
    // fixed key name.
    keyName = new KeyName[1];
    keyName[0] = new KeyName("Public key of certificate");

    keyValue = new KeyValue[1];
    keyValue[0] = new KeyValue(cert.getPublicKey());
    }


    /**
     * toString
     *
     * @return String
     */
    public String toString() {
        // Concatenates each child's own toString in the same order toXml writes them.
        String s = "[KeyInfo";
        int i;
        if (keyName != null) {
            for (i = 0; i < keyName.length; i++) {
                s += keyName[i];
            }
        }
        if (keyValue != null) {
            for (i = 0; i < keyValue.length; i++) {
                s += keyValue[i];
            }
        }
        if (x509Data != null) {
            for (i = 0; i < x509Data.length; i++) {
                s += x509Data[i];
            }
        }
        if (extension != null) {
            s += extension;
        }
        return s + "]";
    }

    /**
     * toXml
     *
     * @param wc DOMWriteCursor
     */
    public void toXml(DOMWriteCursor wc) {
        toXml(wc, false);
    }

  /**
   * Writes nothing and returns null when all four parts are absent. Otherwise it returns the
   * cursor on the new KeyInfo element. insertBefore selects addBefore instead of addUnder to place
   * that element.
   */
  public DOMWriteCursor toXml(DOMWriteCursor wc, boolean insertBefore) {
    if (    (keyName == null) &&
        (keyValue == null) &&
        (x509Data == null) &&
        (extension == null))
      return null;

    if (insertBefore) {
    wc = wc.addBefore(uri, prefix, "KeyInfo");
    }
    else {
        wc = wc.addUnder(uri, prefix, "KeyInfo");
    }

    int i;

    // Children are written in a fixed order: names, values, X509Data, then the extension.
    if (keyName != null) {
      for (i = 0; i < keyName.length; i++) {
        keyName[i].toXml(wc);
      }
    }

    if (keyValue != null) {
      for (i = 0; i < keyValue.length; i++) {
        keyValue[i].toXml(wc);
      }
    }

    if (x509Data != null) {
      for (i = 0; i < x509Data.length; i++) {
        x509Data[i].toXml(wc);
      }
    }

      if (extension != null) {
          extension.toXml(wc);
      }

    return wc;
    }

    /**
     * fromXml
     *
     * @param cursor DOMCursor
     * @return KeyInfo
     */

  public static KeyInfo fromXml(DOMCursor cursor) throws ElementException {
     // Parses without extension support, so any extension content is not read.
     return fromXml( cursor, null);
  }

    public static KeyInfo fromXml(DOMCursor cursor, ElementExtension ext) throws ElementException {

        DOMCursor cc = null;
        try {
            cc = placeCursor(cursor, name, prefix, uri, ns);
        }
        catch (IllegalArgumentException e) {
            // The KeyInfo element is optional.  You can have a valid
            // SignedInfo without it.  So if it does not exist
            // for whatever reason this method will return a
            // KeyInfo with no information in it.

            return new KeyInfo();
        }
        DOMCursor c;

        boolean more;
        // Each child kind is scanned from a fresh clone of cc. The scans therefore do not disturb
        // one another, and cc stays on KeyInfo for the extension parse.
        Vector keyNameVector = new Vector();
        Vector keyValueVector = new Vector();
        Vector x509DataVector = new Vector();

        // Extract the KeyName.
        c = cc.cloneCursor();
        // moveToChild lands on the first matching child and moveToSibling on each next match. The
        // loop ends when either returns false.
        for (more = c.moveToChild(KeyName.uri, KeyName.name);
             more;
             more = c.moveToSibling(KeyName.uri, KeyName.name)) {
            keyNameVector.add(KeyName.fromXml(c));
        }

        // Extract the KeyValue.
        c = cc.cloneCursor();
        for (more = c.moveToChild(KeyValue.uri, KeyValue.name);
             more;
             more = c.moveToSibling(KeyValue.uri, KeyValue.name)) {

            keyValueVector.add( KeyValue.fromXml(c));
        }

        // Extract the X509Data.
        c = cc.cloneCursor();
        for (more = c.moveToChild(X509Data.uri, X509Data.name);
             more;
             more = c.moveToSibling(X509Data.uri, X509Data.name)) {

            X509Data x509Data = X509Data.fromXml(c);
            x509DataVector.add(x509Data);
        }
        // Create a new KeyInfo element
        KeyInfo ki = new KeyInfo(keyNameVector,
                                 keyValueVector,
                                 null, // retrievalMethod
                                 x509DataVector,
                                 null,
                                 null,
                                 null);

       if (ext != null) {
          // The extension is read through the caller's prototype, starting from the KeyInfo
          // element itself.
          ElementExtension e = ext.fromXml( cc);
          ki.setExtension(e);
      }

        return ki;
    }

  /**
   * isAnElementIn
   *
   * @param cursor DOMCursor
   * @return boolean
   */
  public static boolean isAnElementIn(DOMCursor cursor) {
    // Only checks whether placeCursor can locate a KeyInfo element. A failure is logged at
    // Debug.ALL and reported as false.
    try {
    placeCursor(cursor, name, prefix, uri, ns);
      return true;
    } catch (IllegalArgumentException iae) {
      Debug.out(iae.toString(),Debug.ALL);
      return false;
    }
  }
}
