package com.fentelor.domutil.elements;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;

/**
 * Base class for Element implementations.  Implementation classes implement
 * toXml(DOMWriteCursor x) and can use placeCursor() to find their node.
 */
public abstract class ElementImpl implements Element {
  public abstract void toXml(DOMWriteCursor x);

  /**
   * Returns a copy of the cursor moved to the descendant named
   * <code>namespaceURI:localName</code>.
   *
   * @throws IllegalArgumentException no such descendant exists
   */
  protected static DOMCursor placeCursor(DOMCursor x, String localName, String desiredPrefix, String namespaceURI, String[] allowedNamespaces)
  {
    DOMCursor c = x.cloneCursor();
    if (!c.moveToDescendant(namespaceURI, localName, true)) {
      String msg = "XML does not contain <" + namespaceURI + ":" + localName + ">";
      throw new IllegalArgumentException(msg);
    }
    return c;
  }

}
