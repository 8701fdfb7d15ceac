package com.fentelor.xmlsig.elements;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.domutil.elements.ElementImpl;
import com.fentelor.util.Namespaces;
import com.fentelor.xmlsig.DSAVerifyingKey;
import com.fentelor.xmlsig.RSAVerifyingKey;
import com.fentelor.xmlsig.VerifyingKey;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;

/**
 * Wrapper for the <KeyValue> element type.
 */
public class KeyValue extends ElementImpl{

    /*    Schema of the element

    <element name="KeyValue" type="ds:KeyValueType"/>

    <complexType name="KeyValueType" mixed="true">

      <choice>
        <element name="DSAKeyValue" type="ds:DSAKeyValueType" />
        <element name="RSAKeyValue" type="ds:RSAKeyValueType" />
        <element ref="ds:AnyLength" />
      </choice>
    </complexType>

    <complexType name="RSAKeyValueType">
      <sequence>
        <element name="Modulus" type="ds:CryptoBinary" />
        <element name="Exponent" type="ds:CryptoBinary" />
      </sequence>
     </complexType>

    <complexType name="DSAKeyValueType">
      <sequence>
        <element name="P" type="ds:CryptoBinary" />
        <element name="Q" type="ds:CryptoBinary" />
        <element name="G" type="ds:CryptoBinary" />
        <element name="Y" type="ds:CryptoBinary" />
      </sequence>
    </complexType>

     */

    /** Name of XML element */
    protected static String name = "KeyValue";

    /** XML prefix for this element type. */
    protected static String prefix = Namespaces.XMLSIG.getPrefix();

    /** Uri for this element type. */
    protected static String uri = Namespaces.XMLSIG.getUri();

    /** Used to pass around namespace information for this element. */
    protected static String[] ns = {prefix, uri};

    /** Boolean that is set to true if debug messages requested. */
    private static boolean DEBUG = false;

    /** The DSA or RSA public key value */
    private DSAKeyValue dsaKeyValue = null;
    private RSAKeyValue rsaKeyValue = null;

    /**
     * This is a private constructor, used by fromXml.
     *
     * @param dsaKeyValue dsaKeyValue public key
     * @param rsaKeyValue rsaKeyValue public key
     */
    private KeyValue(DSAKeyValue dsaKeyValue, RSAKeyValue rsaKeyValue) {
        this.dsaKeyValue = dsaKeyValue;
        this.rsaKeyValue = rsaKeyValue;
    }

    /**
     * This is a constructor that will build a KeyValue from a PublicKey.
     *
     * @param pk PublicKey
     */
    public KeyValue(PublicKey pk) {
        if (pk instanceof RSAPublicKey) {
            rsaKeyValue = new RSAKeyValue((RSAPublicKey)pk);
        }
        else if (pk instanceof DSAPublicKey) {
            dsaKeyValue = new DSAKeyValue((DSAPublicKey)pk);
        }
    }


    public PublicKey getPublicKey() {
        try {
            if (rsaKeyValue != null) {
                return rsaKeyValue.generateRsaPublicKey();
            }
            if (dsaKeyValue != null) {
                return dsaKeyValue.generateDsaPublicKey();
            }
            return null;

        } catch (Exception e) {
            return null;
        }
    }

    public VerifyingKey generateVerifyingKey() throws NoSuchAlgorithmException, InvalidKeyException {
        try {
            if (rsaKeyValue != null) {
                return new RSAVerifyingKey( rsaKeyValue.generateRsaPublicKey());
            }
            if (dsaKeyValue != null) {
                return new DSAVerifyingKey( dsaKeyValue.generateDsaPublicKey());
            }

            return null;

        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException( e.toString());
        }
    }

    /**
     * toString
     *
     * @return String
     */
    public String toString() {
        String s = "[KeyValue";
        if (dsaKeyValue != null) {
            s += dsaKeyValue;
        }
        if (rsaKeyValue != null) {
            s += rsaKeyValue;
        }

        return s + "]";
    }

    /**
     * toXml writes out the KeyValue xml element.
     * @param wc The DOMWriteCursor
     */
    public void toXml(DOMWriteCursor wc) {
        wc = wc.addUnder(uri, prefix, name);
        if (dsaKeyValue != null) {
            dsaKeyValue.toXml(wc);
        }
        if (rsaKeyValue != null) {
            rsaKeyValue.toXml(wc);
        }
   }

    /**
     * fromXml
     *
     * @param cursor DOMCursor
     * @return KeyValue
     */
    public static KeyValue fromXml(DOMCursor cursor) {
        DOMCursor cc = placeCursor(cursor, name, prefix, uri, ns);

        DSAKeyValue dsaKeyValue = null;

        if( DSAKeyValue.isAnElementIn(cc))  {
           dsaKeyValue = DSAKeyValue.fromXml(cc);
        }

        RSAKeyValue rsaKeyValue = null;

        if( RSAKeyValue.isAnElementIn(cc)) {
            rsaKeyValue = RSAKeyValue.fromXml(cc);
        }

        return new KeyValue( dsaKeyValue, rsaKeyValue);
    }
}
