package com.fentelor.digsig.ops;

import java.security.NoSuchAlgorithmException;

import org.w3c.dom.Node;

/**
 * This class implements generic canonicalization capabilities.
 *
 */
public abstract class XCanonicalize extends XAlgorithm
{
  public abstract byte[] getCanonicalForm(Node node);

  private static final String[] canon_algorithms = {
    "com.fentelor.digsig.ops.Xw3cCanonicalizer"
  };

  static {
    for (int i = 0; i < canon_algorithms.length; i++)
    {
      try {
        Class c = Class.forName(canon_algorithms[i]);
        XCanonicalize canon = (XCanonicalize)c.newInstance();
        XAlgorithm.addXAlgorithm(canon);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Obtains the canonicalization algorithm implemented by class that
   * implements the Xcanonicalize functionality such as:
   * com.fentelor.digsig.ops.Xw3cCanonicalizer.
   *
   * @param uri namespace URI or name of the canonicalization algorithm
   * @return XCanonicalizer implementation.
   */
  public static final XCanonicalize getXCanonicalize(String uri)
    throws NoSuchAlgorithmException
  {
    XAlgorithm alg = XAlgorithm.getXAlgorithm(uri);
    if (alg == null)
      throw new NoSuchAlgorithmException(uri);
    if (!(alg instanceof XCanonicalize))
      throw new NoSuchAlgorithmException(uri+" is not of type XCanonicalize");
    return (XCanonicalize)alg;
  }
}
