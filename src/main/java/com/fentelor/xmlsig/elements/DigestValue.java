package com.fentelor.xmlsig.elements;

import com.fentelor.datatypes.Base64;
import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.domutil.elements.ElementImpl;
import com.fentelor.util.Namespaces;

/**
 * Wrapper for the <DigestValue> element type.
 */
public class DigestValue extends ElementImpl{

    /** Name of XML element */
    private static String name = "DigestValue";

    /** XML prefix for this element type. */
   private static String prefix = Namespaces.XMLSIG.getPrefix();

    /** Uri for this element type. */
    private static String uri = Namespaces.XMLSIG.getUri();

    /** Used to pass around namespace information for this element. */
    private static String[] ns = {prefix, uri};

    /** Boolean that is set to true if debug messages requested. */
    private static boolean DEBUG = false;

    /** Base64 encoded digest value. */
    private String base64;

    /**
     * toXml
     *
     * @param c DOMWriteCursor
     */
    public void toXml(DOMWriteCursor c) {
        c = c.addUnder(uri, prefix, name);
        c.setText(base64);
    }

    /**
     * fromXml
     *
     * @param cursor DOMCursor
     * @return DigestValue
     */
    public static DigestValue fromXml(DOMCursor cursor) {
        DOMCursor cc = placeCursor(cursor, name, prefix, uri, ns);
        String base64 = cc.getText();
        return new DigestValue(base64);
    }

    /**
     * DigestValue
     *
     * @param base64 String
     */
    private DigestValue(String base64) {
        this.base64 = base64;
    }

    /**
     * DigestValue
     */
    protected DigestValue() {}

    /**
     * getBytes
     *
     * @return byte[]
     */
    public byte[] getBytes() {
        return Base64.decode(base64);
    }

    /**
     * set
     *
     * @param b byte[]
     */
    public void set(byte[] b) {
        base64 = Base64.encode(b);
    }

    /**
     * set
     *
     * @param base64 String
     */
    public void set(String base64) {
        this.base64 = base64;
    }

    /**
     * toString
     *
     * @return String
     */
    public String toString() {
        String s = "[DigestValue ";
        s += (base64 == null) ? "null"
            : (base64.length() > 10) ? base64.substring(0, 10) + "..." : base64;
        return s + "]";
    }
}
