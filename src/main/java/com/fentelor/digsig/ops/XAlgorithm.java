/*
 * Keeps one shared registry that maps each algorithm's name, namespace URI and compatible URIs to
 * a registered instance, and resolves a lookup by any of those keys. Class initialization loads
 * the four base subclasses. Their static blocks create concrete algorithms and register them here,
 * so the registry must already exist when they run.
 */
package com.fentelor.digsig.ops;

import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

/**
 * Base class for implementing digest and transform algorithms.
 *
 */
public abstract class XAlgorithm
{
  private static Hashtable algorithms = new Hashtable();

  /**
   * Class.forName initializes each class, which runs its registration block. The class fields
   * declared further down have no initializers, so the values assigned here are kept.
   */
  private static final Class[] force_init = {
    xDigestClass = loadClass("com.fentelor.digsig.ops.XDigest"),
    xMacClass = loadClass("com.fentelor.digsig.ops.XMac"),
    xCanonicalizeClass = loadClass("com.fentelor.digsig.ops.XCanonicalize"),
    xTransformClass = loadClass("com.fentelor.digsig.ops.XTransform"),
  };

  public abstract String getName();
  public abstract String getNamespaceURI();
  public abstract String[] getCompatibleNamespaceURIs();

  public XAlgorithm getInstance()
  {
    return this;
  }

  public static void addXAlgorithm(XAlgorithm alg)
  {
    // A later registration under the same key replaces the earlier one, and Hashtable throws
    // NullPointerException for a null name or URI.
    algorithms.put(alg.getNamespaceURI(), alg);
    algorithms.put(alg.getName(), alg);

    String[] compatible = alg.getCompatibleNamespaceURIs();

    if (compatible != null) {
      for (int i = 0; i < compatible.length; i++) {
        algorithms.put(compatible[i], alg);
      }
    }
  }

  /**
   * Returns XAlgorithm instance for the given namespace URI.
   */
   
  public static final XAlgorithm getXAlgorithm(String uri)
    throws NoSuchAlgorithmException
  {
    XAlgorithm alg = (XAlgorithm)algorithms.get(uri);
    if (alg == null)
      throw new NoSuchAlgorithmException(uri);
    return alg.getInstance();
  }

  private static Class xDigestClass;
  private static Class xMacClass;
  private static Class xCanonicalizeClass;
  private static Class xTransformClass;

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch(ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
