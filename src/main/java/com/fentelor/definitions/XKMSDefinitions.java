package com.fentelor.definitions;

/**
 *  Definitions of the XKMS shared-secret table: the single-byte HMAC keys
 *  that derive the KeyBindingAuth key and the PassPhrase values.
 *
 */

public interface XKMSDefinitions {
  public static final byte[] AUTH_HMAC_KEY = { (byte) 0x01 };
  public static final byte[] PASS_REGISTER_HMAC_KEY = { (byte) 0x02 };
  public static final byte[] PASS_NORMALIZE_HMAC_KEY = { (byte) 0x03 };
}
