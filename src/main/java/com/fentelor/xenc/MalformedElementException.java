/*
 * Checked exception fromDOM throws when EncryptedKey or CipherData is missing, repeated, or holds
 * no text.
 */
package com.fentelor.xenc;

import org.w3c.dom.Document;

public class MalformedElementException extends Exception {
  
  /**
   * Null when the message-only constructor is used.
   */
  private Document doc;
  
  public MalformedElementException( String message, Document doc )
  {
    super(message);
    this.doc = doc;
  }

  public MalformedElementException( String message )
  {
    super(message);
  }

  public Document getXML() { return doc; }
}
