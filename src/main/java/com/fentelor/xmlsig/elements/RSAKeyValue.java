package com.fentelor.xmlsig.elements;

import com.fentelor.datatypes.Base64;
import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.domutil.elements.ElementImpl;
import com.fentelor.util.Namespaces;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

/**
 * Wrapper for the <RSAKeyValue> element type.
 */
public class RSAKeyValue extends ElementImpl{

    /*    Schema of the element

     <complexType name="RSAKeyValueType">
       <sequence>
         <element name="Modulus" type="ds:CryptoBinary" />
         <element name="Exponent" type="ds:CryptoBinary" />
       </sequence>
     </complexType>

     */

    /** Name of XML element */
   protected static String name = "RSAKeyValue";

    /** XML prefix for this element type. */
   protected static String prefix = Namespaces.XMLSIG.getPrefix();

    /** Uri for this element type. */
   protected static String uri = Namespaces.XMLSIG.getUri();

    /** Used to pass around namespace information for this element. */
   protected static String[] ns = {prefix, uri};

    /** Boolean that is set to true if debug messages requested. */
   private static boolean DEBUG = false;


    /** Modulus from RSA Public Key */
   private String modulus = null;

    /** Exponent from RSA Public Key */
   private String exponent = null;

    /**
     * This is a private constructor, used by fromXml.
     *
     * @param modulus String
     * @param exponent String
     */
   private RSAKeyValue(String modulus, String exponent) {
       this.modulus = modulus;
       this.exponent = exponent;
   }

    /**
     * constructor
     *
     * @param pk RSAPublicKey
     */
   public RSAKeyValue( RSAPublicKey pk) {
       byte[] m = pk.getModulus().toByteArray();
       m = fix2Complement( m);
       modulus = Base64.encode(m);
       byte[] e = pk.getPublicExponent().toByteArray();
       e = fix2Complement( e);
       exponent = Base64.encode(e);
   }

    /**
     * isAnElementIn
     *
     * @param cursor DOMCursor
     * @return boolean
     */
  public static boolean isAnElementIn(DOMCursor cursor) {
      try {
        placeCursor(cursor, name, prefix, uri, ns);
        return true;
      }
      catch (IllegalArgumentException iae) {
        return false;
      }
    }

    /**
     * generateRsaPublicKey
     *
     * @return RSAPublicKey
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     */

    protected RSAPublicKey generateRsaPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        BigInteger[] m_e = new BigInteger[2];

        m_e[0] =  new BigInteger(1, fix2Complement( Base64.decode(modulus))) ;
        m_e[1] =  new BigInteger(1, fix2Complement( Base64.decode(exponent))) ;

        KeyFactory rsaKeyFactory = KeyFactory.getInstance("rsa");

        RSAPublicKeySpec kspec = new RSAPublicKeySpec( m_e[0], m_e[1]);
        return (RSAPublicKey) rsaKeyFactory.generatePublic(kspec);
    }

    /**
     * fix2Complement drops the leading zero byte of the two's complement
     * representation when converting the BigInteger to a byte array.
     *
     * @param a byte[]
     * @return byte[]
     */
    private byte[] fix2Complement( byte[] a) {
        if(a[0] == (byte) 0x00) {
            byte[] b = new byte[a.length-1];
            System.arraycopy( a, 1, b, 0, a.length-1);
            return b;
        }
        else {
            return a;
        }
   }

    /**
     * toString
     *
     * @return String
     */
   public String toString() {
        String s = "[RSAKeyValue";

        if (modulus != null) {
            s += " modulus=";
            s += modulus.substring(0, 10) + "...";
        }

        if (exponent != null) {
            s += " exponent=" + exponent;
        }
        return s + "]";
     }

    /**
     * toXml writes out the RSAKeyValue xml element.
     * @param wc The DOMWriteCursor
     */
    public void toXml(DOMWriteCursor wc) {
        wc = wc.addUnder(uri, prefix, name);
        if (modulus != null) {
            DOMWriteCursor c = wc.addUnder(uri, prefix, "Modulus");
            c.setText( modulus);
        }
        if (exponent != null) {
            DOMWriteCursor c = wc.addUnder(uri, prefix, "Exponent");
            c.setText( exponent);
        }
    }

  /**
   * fromXml
   *
   * @param cursor DOMCursor
   * @return RSAKeyValue
   */
    public static RSAKeyValue fromXml(DOMCursor cursor) {

        DOMCursor cc = placeCursor(cursor, name, prefix, uri, ns);

        // Parse out the Modulus and Exponent
        String modulus = null;
        String exponent = null;

        DOMCursor c = cc.cloneCursor();
        if (c.moveToChild(uri, "Modulus")) {
            modulus = c.getText();
        }

        c = cc.cloneCursor();
        if (c.moveToChild(uri, "Exponent")) {
            exponent = c.getText();
        }

        return new RSAKeyValue(modulus, exponent);
    }
}
