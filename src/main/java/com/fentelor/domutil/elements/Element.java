package com.fentelor.domutil.elements;

import com.fentelor.domutil.DOMWriteCursor;

/*
 * Base interface for classes that represent DOM elements.  Each DOM-based
 * class must implement toString() so DOM messages can be logged.
 */
public interface Element {
  void toXml(DOMWriteCursor x);

  /**
   * Convient way for this element to serialize itself to a String which is used
   * for debugging, or logging purposes.
   * 
   * @return serialized String representation of the element
   */
  String toString();
}
