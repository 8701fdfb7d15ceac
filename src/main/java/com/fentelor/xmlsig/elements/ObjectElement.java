package com.fentelor.xmlsig.elements;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.domutil.elements.ElementImpl;
import com.fentelor.util.Namespaces;

/**
 * Provides a wrapper for the Object element type.
 */
public class ObjectElement extends ElementImpl {

    /** Name of XML element */
    protected static String name = "Object";

    /** XML prefix for this element type. */
    protected static String prefix = Namespaces.XMLSIG.getPrefix();

    /** Uri for this element type. */
    protected static String uri = Namespaces.XMLSIG.getUri();

    /** Used to pass around namespace information for this element. */
    private static String[] ns = {prefix, uri};

    /** Id attribute of this Object */
    private String id = null;

    /** The cursor that points at the Object element */
    private DOMCursor cursor;

    /**
     * setId records an Id.
     *
     * @param id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Sets the cursor for this element.
     * @param cursor
     */
    public void setElementCursor(DOMCursor cursor) {
        this.cursor = cursor;
    }

    /**
     * getElementCursor returns the cursor pointing at this element.
     *
     * @return DOMCursor
     */
    public DOMCursor getElementCursor() {
        return cursor;
    }

    /**
     * toXml
     *
     * @param c DOMWriteCursor
     */
    public void toXml(DOMWriteCursor c) {
        c = c.addUnder(uri, prefix, name);
        if (id != null) {
            c.setAttribute("Id", id);
        }
        c.copyUnder(this.cursor);
    }

    /**
     * toXml
     *
     * @return DOMCursor
     */
    protected DOMCursor toXml() {
        DOMWriteCursor c = new DOMWriteCursor();
        this.toXml(c);
        c.moveToTop();
        return c;
    }

    /**
     * fromXml
     *
     * @param cursor DOMCursor
     * @return ObjectElement
     */
    public static ObjectElement fromXml(DOMCursor cursor) {
        DOMCursor cc = placeCursor(cursor, name, prefix, uri, ns);
        ObjectElement o = new ObjectElement();
        String s = cc.getAttribute("Id");
        if (s != null) {
            o.setId(s);
        }
      o.setElementCursor(cc);
        return o;
    }

    /**
     * toString
     *
     * @return String
     */
    public String toString() {
        String s = "[ObjectElement";
        if (id != null) {
            s += " Id=" + id;
        }
        if (cursor != null) {
            s += " cursor=" + cursor;
        }

        s += "]";

        return s;
    }
}
