package com.fentelor.xmlenc;

import com.fentelor.xmlsig.KeyInfo;

import java.security.GeneralSecurityException;
import java.security.Key;

/**
 * Interface to indicate that a class can take KeyInfo and resolve it
 * to a Key.
 */
public interface KeyResolver {
  /**
   * Resolves the KeyInfo into a Key instance.
   */
  public Key resolve(KeyInfo keyInfo) throws GeneralSecurityException;
}
