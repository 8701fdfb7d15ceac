package com.fentelor.xkms.client;

import com.fentelor.digsig.keys.XKeyInfo;
import com.fentelor.digsig.keys.XRSAKeyValue;
import com.fentelor.xmlsig.RSASigningKey;
import com.fentelor.xmlsig.SigningKey;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;

import org.w3c.dom.Document;

/**
 * Specifies the data associated with a specific key as required/returned by
 * various operations.
 *
 */
public class XKMSKeyData {

  byte[] spkidata;
  XKMSKeyName kname;
  PublicKey publicKey;
  PrivateKey privateKey;
  SigningKey signingKey;

  /**
   * Makes a new object with a keypair and a keyname.
   */
  public XKMSKeyData(KeyPair keyPair, XKMSKeyName keyName) {
    if (keyPair != null) {
      publicKey = keyPair.getPublic();
      privateKey = keyPair.getPrivate();
      try {
        signingKey = new RSASigningKey(privateKey);
      } catch (InvalidKeyException e) {
        if (privateKey != null) throw new IllegalArgumentException(e.getMessage(), e);
      }
    }
    kname = keyName;
  }

  /**
   * Makes a new object with a signing key, a public key and a keyname.
   * @param signingKey the signing key to create the signature in StructPOP
   */
  public XKMSKeyData(SigningKey signingKey, PublicKey publicKey, XKMSKeyName keyName) {
    this.kname = keyName;
    this.publicKey = publicKey;
    this.signingKey = signingKey;
  }

  /**
   * Package constructor to create an object with a public key 
   */
  XKMSKeyData(PublicKey pk) {
    this.publicKey = pk;
  }

  /**
   * Makes a new object with a keypair, a keyname and SPKI data.
   */
  public XKMSKeyData(KeyPair keyPair, XKMSKeyName keyName, byte[] spkidata) {
    if (keyPair != null) {
      publicKey = keyPair.getPublic();
      privateKey = keyPair.getPrivate();
      try {
        signingKey = new RSASigningKey(privateKey);
      } catch (InvalidKeyException e) {
        if (privateKey != null) throw new IllegalArgumentException(e.getMessage(), e);
      }
    }
    kname = keyName;
    this.spkidata = spkidata;
  }

  /**
   * Use this constructor to get back a new KeyPair and KeyName.
   */
  public XKMSKeyData(XKMSKeyName keyName) {
    kname = keyName;
  }

  public boolean returningPrivateKey() {
    return (signingKey == null);
  }

  /**
   * Returns the KeyName string, or null if there is no key name.
   */
  public String getKeyName() {

    if (kname != null) return kname.getKeyName();
    else return null;
  }

  PublicKey getPublicKey() { return publicKey; }

  PrivateKey getPrivateKey() { return privateKey; }

  SigningKey getSigningKey() { return signingKey; }

  public KeyPair getKeyPair() {
    if (publicKey != null && privateKey != null) return new KeyPair(publicKey, privateKey);
    else return null;
  }

  /**
   * A utility method used to create a KeyInfo for the XKMS messages.
   * @param doc the XML document to create KeyInfo in.
   * @return KeyInfo for this XKMS data.
   */
   
  public XKeyInfo getKeyInfo(Document doc) throws XKMSIllegalArgumentException {
    XKMSKeyInfoImpl xkmsKeyInfo = getXKMSKeyInfo(doc);
    return xkmsKeyInfo.getAsXKeyInfo();
  }

  /* non public */ private XKMSKeyInfoImpl getXKMSKeyInfo(Document doc) throws XKMSIllegalArgumentException {
    
    XKeyInfo xki = new XKeyInfo(doc);

    if (publicKey != null) {  // otherwise just a keyname, probably

      if (publicKey.getAlgorithm().equals("RSA")) {
        XRSAKeyValue kval = new XRSAKeyValue(doc, (RSAKey)publicKey);
        xki.setKeyValue(kval);
      } else {
        throw new XKMSIllegalArgumentException("Cannot handle keys of '" + publicKey.getAlgorithm() + "' algorithm");
      }
    }
    if (kname != null) xki.setKeyName(kname.getKeyName());
    return new XKMSKeyInfoImpl(xki);
  }

  /**
   * Returns the SPKI data.
   */
  public byte[] getSpkiData() {
    return spkidata;
  }

}
