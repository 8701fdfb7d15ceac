package com.fentelor.digsig.ops;

import java.security.NoSuchAlgorithmException;

/**
 * This class implements generic digest capabilities.
 *
 */
public abstract class XDigest extends XAlgorithm
{

  public abstract byte[] getDigest(byte[] data);

  private static final String[] digest_algorithms = {
    "com.fentelor.digsig.ops.XSHA1Digest",
    "com.fentelor.digsig.ops.XMD5Digest",
  };

  static {
    for (int i = 0; i < digest_algorithms.length; i++)
    {
      try {
        Class c = Class.forName(digest_algorithms[i]);
        XDigest dig = (XDigest)c.newInstance();
        XAlgorithm.addXAlgorithm(dig);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns digest instance for the given algorithm name.
   *
   * @param uri Namespace URI or name of the digest algorithm
   */
  public static final XDigest getXDigest(String uri)
    throws NoSuchAlgorithmException
  {
    XAlgorithm alg = XAlgorithm.getXAlgorithm(uri);
    if (alg == null)
      throw new NoSuchAlgorithmException(uri);
    if (!(alg instanceof XDigest))
      throw new NoSuchAlgorithmException(uri+" is not of type XDigest");
    return (XDigest)alg;
  }
}
