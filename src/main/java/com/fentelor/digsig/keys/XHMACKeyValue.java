/*
 * Holds a raw HMAC key, uses it to sign and verify data with HMAC-SHA1 through an XMac instance,
 * and renders the key as an XML KeyValue element. The key comes either directly as bytes or from
 * the decoded text of an existing element. getElement builds the element form lazily, and
 * setEncoding discards it so it is rebuilt with the new encoding. Conversion to a public or
 * private key always throws, because the key is a shared secret rather than a key pair.
 */
package com.fentelor.digsig.keys;

import com.fentelor.digsig.encode.EncodingDefinitions;
import com.fentelor.digsig.encode.EncodingHelper;
import com.fentelor.digsig.ops.XHMAC_SHA1;
import com.fentelor.digsig.ops.XMac;
import com.fentelor.digsig.util.DOMHelper;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
* Class representing a HMAC KeyValue Signature Method 
**/
public class XHMACKeyValue extends XKeyValue implements EncodingDefinitions
{
	private static DOMHelper ops = DOMHelper.getInstance();

	/** This is the URI defined by W3C XML Signature for use on the wire */
	public static final String TAG_SIG_NAMESPACE_URI ="http://www.w3.org/2000/09/xmldsig#hmac-sha1";
	static final boolean MASSIVE_DEBUG=false;

	public static final String TAG_HMACKEYVALUE = "HMACKeyValue";
	public static final String TAG_KEYVALUE = "KeyValue";

	/** General private member data */
	private org.w3c.dom.Document					                doc=null;

	/**
	 * keyValue is the inner HMACKeyValue element and topKeyValue its KeyValue wrapper; when the
	 * instance is built from bytes, both stay null until getElement runs.
	 */
	private org.w3c.dom.Element								        keyValue=null;
	private org.w3c.dom.Element								        topKeyValue=null;
	private byte[]												            keyBytes=null;
	/**
	 * Encoding selector passed to EncodingHelper for both decoding and encoding the key text; the
	 * element constructor decodes with 1, since field initializers run before its body.
	 */
	private	int															        encoding=1;
  private XMac                                      xmac;

	public XHMACKeyValue (Document doc) {
      this.doc = doc;

      xmac = new XHMAC_SHA1();
            
    }
	public XHMACKeyValue (Document doc,byte[] keyBytes) {
        this.doc = doc;
        this.keyBytes = keyBytes;
                
        xmac = new XHMAC_SHA1();
	}
	public XHMACKeyValue (Element keyValue) {
  	    // Accepts either the KeyValue wrapper or the inner element; for the wrapper, its first
  	    // element child is taken as the key element.
  	    if (ops.getLocalName(keyValue).equals(TAG_KEYVALUE)) {
            this.topKeyValue = keyValue;
            keyValue = ops.firstElementChild(keyValue);        
	    }
        this.keyValue = keyValue;
        this.doc = keyValue.getOwnerDocument();                
        Node n = keyValue.getFirstChild();
        // Only a text node that is the very first child is decoded; otherwise keyBytes stays null.
        if ((n != null) && (n.getNodeType() == n.TEXT_NODE)) {
			keyBytes = EncodingHelper.decode(n.getNodeValue(),encoding);						
        }
        xmac = new XHMAC_SHA1();        
    }


    public String getSignatureMethodURI()
    {
        return TAG_SIG_NAMESPACE_URI;
    }

	// NOTE: data is NOT truncated 
	public byte[] signData(byte[] data) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, InvalidKeySpecException {       
		return xmac.getMac(data,keyBytes);
	}

	// NOTE: data must be exactly the length returned by signData!
	public boolean verifySignature(byte[] data,byte[] sigd)
		throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, InvalidKeySpecException {
		byte[] goodData = signData(data);	
		// A length mismatch rejects at once, so a MAC of any other length never verifies.
		if (goodData.length != sigd.length) return false;
		// Differences are OR-accumulated over every byte instead of returning at the first
		// mismatch, so the loop always runs the full length; diff ends at zero only if every byte
		// pair is equal.
		int diff = 0;
		for (int i=0; i<goodData.length; i++) {
			diff |= goodData[i] ^ sigd[i];
		}
		return diff == 0;
	}

  /** Overall methods */
  public Element getElement() {
      // Built on first request; when no key bytes are held, makeElement does nothing and null is
      // returned.
      if (topKeyValue == null) makeElement();
      return topKeyValue;
  }

	private synchronized void makeElement() {
      if (keyBytes == null) return;
      topKeyValue = ops.createElem(doc, TAG_KEYVALUE);
      keyValue = ops.appendElem(topKeyValue, TAG_HMACKEYVALUE);
      keyValue.appendChild (doc.createTextNode (EncodingHelper.encode (keyBytes, encoding)));
	}

  public synchronized void setEncoding (int encoding) {
	    if (this.encoding == encoding) return;
	    this.encoding = encoding;
	    // Cached elements are dropped so the next getElement re-encodes the key with the new
	    // encoding; setting the current value keeps them.
	    keyValue = null;
	    topKeyValue = null;
	}

  public synchronized PublicKey getAsPublicKey() throws NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException {
        throw new InvalidKeySpecException("Error, This is a HMACKey");
	}


  public synchronized PrivateKey getAsPrivateKey() throws NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException {
      throw new InvalidKeySpecException("Error, This is a HMACKey");
  }



}
