package com.fentelor.xmlsig.elements;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.domutil.elements.ElementImpl;
import com.fentelor.util.Namespaces;

/**
 * Wrapper for the <HmacOutputLength> element type.
 */
public class HmacOutputLength extends ElementImpl{

    /** Name of XML element */
   protected static String name = "HmacOutputLength";

    /** XML prefix for this element type. */
   protected static String prefix = Namespaces.XMLSIG.getPrefix();

    /** Uri for this element type. */
   protected static String uri = Namespaces.XMLSIG.getUri();

    /** Used to pass around namespace information for this element. */
   protected static String[] ns = {prefix, uri};

    /** Boolean that is set to true if debug messages requested. */
   private static boolean DEBUG = false;

    /** Text of the output length. */
    private String lengthString;

    /**
     * toXml
     *
     * @param c DOMWriteCursor
     */
    public void toXml(DOMWriteCursor c) {
        c = c.addUnder(uri, prefix, name);
        c.setText( lengthString);
    }

    /**
     * existsElement
     *
     * @param cursor DOMCursor
     * @return boolean
     */
    public static boolean existsElement(DOMCursor cursor) {
      return true;
    }

    /**
     * fromXml
     *
     * @param cursor DOMCursor
     * @return HmacOutputLength, or null if the element is absent
     */
    public static HmacOutputLength fromXml(DOMCursor cursor) {
        DOMCursor cc = null;
        try {
            cc = placeCursor(cursor, name, prefix, uri, ns);
        }
        catch (IllegalArgumentException e) {
            return null;
        }
        String s = cc.getText();
        return new HmacOutputLength(s);
    }

    /**
     * This is an internal constructor (note the private scope.)
     * @param lengthStr  The output length text
     */
   private HmacOutputLength(String lengthStr) {
       this.lengthString = lengthStr;
   }

    /**
     * toString
     *
     * @return String
     */
    public String toString() {
        return "[HmacOutputLength]";
    }
}
