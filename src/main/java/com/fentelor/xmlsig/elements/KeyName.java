package com.fentelor.xmlsig.elements;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.domutil.elements.ElementImpl;
import com.fentelor.util.Namespaces;

/**
 * Wrapper for the <KeyName> element type.
 */
public class KeyName extends ElementImpl {

    /** Name of XML element */
    protected static String name = "KeyName";

    /** XML prefix for this element type. */
    protected static String prefix = Namespaces.XMLSIG.getPrefix();

    /** Uri for this element type. */
    protected static String uri = Namespaces.XMLSIG.getUri();

    /** Used to pass around namespace information for this element. */
    protected static String[] ns = {prefix, uri};

    /** Boolean that is set to true if debug messages requested. */
    private static boolean DEBUG = false;

    /**
     * Contains the key name
     */
    private String keyNameString;

    /**
     * toXml writes out the KeyName xml element.
     * @param wc  The DOMWriteCursor
     */
    public void toXml(DOMWriteCursor wc) {
        wc = wc.addUnder(uri, prefix, name);
        wc.setText(keyNameString);
    }

    /**
     * fromXml reads in the KeyName xml element.
     * @param cursor  The DOMCursor at or above the KeyName element
     * @return        A KeyName object
     */
    public static KeyName  fromXml(DOMCursor cursor) {
        DOMCursor cc = placeCursor(cursor, name, prefix, uri, ns);
        String s = cc.getText();
        return new KeyName(s);
    }

    /**
     * This is an internal constructor (note the protected scope.)
     * @param keyNameString  The key name
     */
    protected KeyName(String keyNameString) {
        this.keyNameString = keyNameString;
    }

    /**
     * This gets the name associated with the key
     * @return    The key name String
     */
    public String getKeyName() {
        return this.keyNameString;
    }

    /**
     * toString
     *
     * @return String
     */
    public String toString() {
        return "[KeyName " + keyNameString + "]";
    }
}
