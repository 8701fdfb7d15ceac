/*
 * Base for keyed message authentication codes. On class initialization it instantiates each listed
 * implementation and registers it, and getXMac resolves a name or URI to one of them.
 */
package com.fentelor.digsig.ops;

import java.security.NoSuchAlgorithmException;

/**
 * This class implements generic HMAC capabilities.
 *
 */
public abstract class XMac extends XAlgorithm
{

  public abstract byte[] getMac(byte[] data, byte[] secret);

  private static final String[] mac_algorithms = {
    "com.fentelor.digsig.ops.XHMAC_SHA1",
  };

  static {
    for (int i = 0; i < mac_algorithms.length; i++)
    {
      try {
        Class c = Class.forName(mac_algorithms[i]);
        XMac m = (XMac)c.newInstance();
        // A class that fails to load or instantiate is only printed. It stays unregistered, so
        // later lookups of its URI throw NoSuchAlgorithmException.
        XAlgorithm.addXAlgorithm(m);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns Mac instance for the given namespace URI.
   */
  public static final XMac getXMac(String uri)
      throws NoSuchAlgorithmException
  {
    XAlgorithm alg = XAlgorithm.getXAlgorithm(uri);
    if (alg == null)
      throw new NoSuchAlgorithmException(uri);
    if (!(alg instanceof XMac))
      throw new NoSuchAlgorithmException(uri+" is not of type XMac");
    return (XMac)alg;
  }
}
