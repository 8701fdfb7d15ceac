/*
 * Computes MD5 digests, reusing MessageDigest engines kept on a stack and creating one only when
 * the stack is empty. Any failure is printed and yields an empty array instead of an exception.
 */
package com.fentelor.digsig.ops;

import java.security.MessageDigest;
import java.util.EmptyStackException;
import java.util.Stack;

public class XMD5Digest extends XDigest
{
  public static final String NAME = "MD5";
  public static final String NAMESPACE_URI = "http://www.w3.org/2000/09/xmldsig#md5";
  public static final String[] COMPAT_NAMESPACE_URIs = {
    "http://www.w3.org/2000/03/xmldsig#md5",
  };
  private Stack md5_engines;

  public XMD5Digest()
  {
    md5_engines = new Stack();
  }

  public String getName()
  {
    return NAME;
  }

  public String getNamespaceURI()
  {
    return NAMESPACE_URI;
  }

  public String[] getCompatibleNamespaceURIs()
  {
    return COMPAT_NAMESPACE_URIs;
  }

  public byte[] getDigest(byte[] data)
  {
    try {
      MessageDigest md = null;

      try {
        md = (MessageDigest)md5_engines.pop();
      } catch (EmptyStackException ese) {
        md = MessageDigest.getInstance("MD5");
      }

      md.reset();

      md.update(data);
      // digest() returns the 16-byte value and resets the engine. The engine is pushed back only
      // after success, so one that threw is dropped.
      byte[] ret = md.digest();
      md5_engines.push(md);
      return ret;
    } catch (Exception e) {
      e.printStackTrace();
      return new byte[0];
    }
  }
}
