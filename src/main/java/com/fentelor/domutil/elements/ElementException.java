package com.fentelor.domutil.elements;

/**
 * ElementException reports an error while handling an Element; it can be built
 * from the description of another Exception.
 */
public class ElementException extends Exception {
  public ElementException(String message) {
    super(message);
  }

  public ElementException(Exception e) {
    super(e.toString());
  }
}
