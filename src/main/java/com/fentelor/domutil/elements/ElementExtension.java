/*
 * Extends Element with fromXml, which builds an ElementExtension from a DOMCursor.
 */
package com.fentelor.domutil.elements;

import com.fentelor.domutil.DOMCursor;

public interface ElementExtension extends Element{
  ElementExtension fromXml(DOMCursor x);
}
