package com.fentelor.digsig.keys;

import com.fentelor.digsig.encode.EncodingDefinitions;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

import org.w3c.dom.Element;

/**
 * XMLDSIG KeyValue Element.
 */
public abstract class XKeyValue implements EncodingDefinitions {

    public final static String TAG_KEYVALUE = "KeyValue";

    public abstract Element getElement();

    /**
     * Return the SignatureAlgorithm name.
     */
    public abstract String getSignatureMethodURI();

    /**
     * Use this key to SIGN data in implementation specific.. throw
     * exception if this key does not sign.
     *
     * @param data data to be signed.
     */
    public abstract byte[] signData( byte[] data )
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException,
            InvalidKeySpecException;

    /**
     * Use this key to VERIFY a SIGNATURE.. implementation specific.
     * throw exception if this key does not verify.
     *
     *
     * @param data data which was signed.
     * @param signature signature to be verified.
     */
    public abstract boolean verifySignature( byte[] data, byte[] signature )
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException,
            InvalidKeySpecException;

    /**
     * Get the PublicKey data specified in this <code>KeyValue</code>.
     *
     * @throws NoSuchAlgorithmException If this implementation of the Signature
     *                                  Algorithms do not implement this portion of the Signature Algorithm.
     * @throws InvalidKeyException      If the key is improperly formed, or improper for
     *                                  the current data.
     * @throws InvalidKeySpecException  If the key spec is incorrect.
     */
    public abstract PublicKey getAsPublicKey()
            throws NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException;

    /**
     * Get the PrivateKey data specified in this <code>KeyValue</code>.
     *
     * @throws NoSuchAlgorithmException If this implementation of the Signature
     *                                  Algorithms do not implement this portion of the Signature Algorithm.
     * @throws InvalidKeyException      If the Key is improperly formed or improper for the
     *                                  current operation.
     * @throws InvalidKeySpecException  If the key spec is incorrect.
     */
    public abstract PrivateKey getAsPrivateKey()
            throws NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException;

}
