/*
 * Computes HMAC-SHA1 through the JCA and keeps a stack of Mac engines for reuse. The registry
 * holds a single instance whose getInstance returns itself, so every caller of the lookup shares
 * this pool.
 */
package com.fentelor.digsig.ops;

import java.security.NoSuchAlgorithmException;
import java.util.Stack;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class XHMAC_SHA1 extends XMac
{
  public static final String NAME = "HMAC-SHA1";
  public static final String NAMESPACE_URI = "http://www.w3.org/2000/09/xmldsig#hmac-sha1";
  public static final String[] COMPAT_NAMESPACE_URIs = {
    "http://www.w3.org/2000/03/xmldsig#hmac-sha1",
  };
  private Stack mac_engines;

  public XHMAC_SHA1()
  {
    mac_engines = new Stack();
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

  public byte[] getMac(byte[] data, byte[] secret)
  {
    Mac mac = null;

    try {
      try {
        // Tries the provider names in turn. If none of them is known, the last
        // NoSuchAlgorithmException falls through to the catch below.
        if (mac_engines.isEmpty()) {
          try {
            mac = Mac.getInstance("HmacSHA1");
          } catch (NoSuchAlgorithmException nsae) {
            try {
              mac = Mac.getInstance("HMAC-SHA1");
            } catch (NoSuchAlgorithmException nsae2) {
              mac = Mac.getInstance("HMAC/SHA");
            }
          }
        } else {
          mac = (Mac)mac_engines.pop();
        }

        SecretKeySpec shaMacKey = new SecretKeySpec(secret, "RAW");
        // init resets the engine with the new key, so a pooled engine carries nothing over from
        // earlier calls. An empty or null secret makes SecretKeySpec throw, and that ends as an
        // IllegalStateException.
        mac.init(shaMacKey);

        return mac.doFinal(data);

      } catch (Exception e) {
        e.printStackTrace();
        throw new IllegalStateException("HMAC-SHA1 computation failed", e);
      }
    } finally {
      if (mac != null)
        mac_engines.push(mac);
    }
  }
}
