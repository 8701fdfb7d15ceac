/*
 * Checked exception EncryptedKey throws when input is missing or encryption, decryption or parsing
 * fails.
 */
package com.fentelor.xenc;

import org.w3c.dom.Document;

public class InitializationException extends Exception {
  
  /**
   * Stays null when the message-only constructor is used.
   */
  private Document doc = null;
  
  public InitializationException( String message, Document doc )
  {
    super(message);
    this.doc = doc;
  }

  public InitializationException( String message )
  {
    super(message);
  }

  public Document getXML() { return doc; }
}
