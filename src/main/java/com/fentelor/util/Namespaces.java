/*
 * Holds a fixed set of namespace URI and prefix pairs as static constants; the private constructor
 * means the seven instances declared here are the only ones. The static getPrefix(String) builds a
 * URI-to-prefix HashMap from those constants on its first call and answers every later lookup from
 * it.
 */
package com.fentelor.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Simple class defining uris and prefixes for some namespaces.
 */
public final class Namespaces
{
  private String uri;
  private String prefix;

  private Namespaces(String uri, String prefix)
  {
    this.uri = uri;
    this.prefix = prefix;
  }

  public String getPrefix()
  {
    return prefix;
  }

  public String getUri()
  {
    return uri;
  }

  /**
   * map for prefix retrival by uri
   */
  private static Map map = null;


  /**
   * Namespace constants
   */
  public static final Namespaces SOAPENV = new Namespaces("http://schemas.xmlsoap.org/soap/envelope/","s");
  public static final Namespaces XMLSIG  = new Namespaces("http://www.w3.org/2000/09/xmldsig#","ds");
  public static final Namespaces XMLENC  = new Namespaces("http://www.w3.org/2001/04/xmlenc#","xenc");
  public static final Namespaces XKMSKS  = new Namespaces("http://www.fentelor.com/xml/schema/xkms-keystore-2002-02","ks");
  public static final Namespaces XKMS    = new Namespaces("http://www.xkms.org/schema/xkms-2001-01-20","xk");
  public static final Namespaces PEMS    = new Namespaces("http://www.fentelor.com/xml/schema/profile-healthcare-2002-01","pm");
  public static final Namespaces EXCC14N = new Namespaces("http://www.w3.org/2001/10/xml-exc-c14n#","ec");

    
  /**
   * The static overload looks up a prefix by URI, unlike the instance getPrefix, which returns
   * this constant's own prefix.
   */
  public static String getPrefix(String uri)
  {
    // The map is built once and then reused; a new constant must also be put here, or lookups of
    // its URI return null.
    if (map==null){
      map = new HashMap();

      map.put(SOAPENV.getUri(),SOAPENV.getPrefix());
      map.put(XMLSIG.getUri(),XMLSIG.getPrefix());
      map.put(XMLENC.getUri(),XMLENC.getPrefix());
      map.put(XKMSKS.getUri(),XKMSKS.getPrefix());
      map.put(XKMS.getUri(),XKMS.getPrefix());
      map.put(PEMS.getUri(),PEMS.getPrefix());
      map.put(EXCC14N.getUri(),EXCC14N.getPrefix());
    }

    // For example, the XMLSIG URI yields "ds"; an unknown or null URI yields null.
    return (String)map.get(uri);

  }
    
}
