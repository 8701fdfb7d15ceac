/*
 * Represents an RSA-SHA1 signing key held on a remote hardware signing server, identified by a URL
 * string in the form SigningClient accepts. Signing hashes the data with SHA-1 locally and sends
 * the digest through SigningClient.encryptReq, which prefixes the DigestInfo header and returns
 * the server's encrypted block as the signature. Verification and public-key export are refused,
 * while getAsPrivateKey wraps the same URL in a cached HardwarePrivateKey. An XML element for the
 * key is built lazily, and only when keyBytes were supplied.
 */
package com.fentelor.digsig.keys;

import com.fentelor.digsig.encode.EncodingDefinitions;
import com.fentelor.digsig.encode.EncodingHelper;
import com.fentelor.digsig.util.DOMHelper;
import com.fentelor.xmlsig.HardwarePrivateKey;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
* Class representing a Hardware KeyValue Signature Method 
*
* <br><br>
**/
public class XHWKeyValue extends XKeyValue
    implements EncodingDefinitions
{
		private static DOMHelper ops = DOMHelper.getInstance();

    /** This is the URI defined by W3C XML Signature for use on the wire */
    private static final String TAG_SIG_NAMESPACE_URI = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";

    public static final String TAG_HWKEYVALUE = "HardwareSigningKey";
    public static final String TAG_KEYVALUE = "SigningHardware";

    /** General private member data */
    private org.w3c.dom.Document                    doc=null;
    private org.w3c.dom.Element                     keyValue=null;
    private org.w3c.dom.Element                     topKeyValue=null;
    /**
     * URL string naming the server host, port, box index and key index; signData and
     * getAsPrivateKey both read it, and only the element and URL constructors set it.
     */
    private String                                  hardwareName=null;
    private byte[]                                  keyBytes=null;
    private int                                     encoding=1;
    private HardwarePrivateKey                      key=null;

    /** This constructor associated with signing */
    public XHWKeyValue(Document doc)
    {
        this.doc = doc;

    }

    /** This constructor associated with signing */
    public XHWKeyValue(Document doc,byte[] keyBytes)
    {
        this.doc = doc;
        this.keyBytes = keyBytes;
    }

    /** Reads the hardware key name from the first text child of the element */
    public XHWKeyValue (Element keyValue)
    {
        this.keyValue = keyValue;
        // The given element's parent is kept as topKeyValue, which getElement returns for this
        // instance.
        this.topKeyValue = (Element) keyValue.getParentNode();
        Node node = keyValue.getFirstChild();
        while (node != null)
        {
        	if (node.getNodeType() == node.TEXT_NODE)
        	{
          	// The loop stops at the first text node, since a trimmed string is never null; a
          	// whitespace-only first text node therefore yields an empty name.
          	hardwareName = node.getNodeValue().trim();
          	if (hardwareName != null)
          	{
            	hardwareName = hardwareName.trim();
            	break;
          	}
        	}
          node = node.getNextSibling();
        }
    }

    /** Refers to the hardware key at the given URL */
    public XHWKeyValue (URL hardwareName)
    {
        // Only the URL string is stored; doc and keyBytes stay null, so getElement returns null
        // for this instance.
        this.hardwareName = hardwareName.toString().trim();
    }

    /** METHODS */
    public String getSignatureMethodURI()
    {
        return TAG_SIG_NAMESPACE_URI;
    }

	// NOTE: data is NOT truncated signature must be encrypted
	public byte[] signData(byte[] data)
		throws NoSuchAlgorithmException,
					InvalidKeyException,
					SignatureException,
					InvalidKeySpecException
	{  
		MessageDigest sha1 = MessageDigest.getInstance("SHA1");

		try
		{
			// Return value of BBN operation is aleady encrypted.
			return SigningClient.encryptReq(hardwareName,sha1.digest(data));
		}
		catch(IOException ioex)
		{
		 	// Connection failures, a malformed URL and a non-zero server response code all reach
		 	// callers as a SignatureException carrying the IOException text.
		 	throw new SignatureException(""+ioex);
		}
	}

	public boolean verifySignature(byte[] data,byte[] sigd)
		throws NoSuchAlgorithmException,
					InvalidKeyException,
					SignatureException,
					InvalidKeySpecException
	{
    throw new InvalidKeyException("Hardware Keys do not verify!");
	}

  /** Overall methods */
  public Element getElement()
  {
      // The cache test is on keyValue, while setEncoding clears both fields; without keyBytes
      // nothing is built and the current topKeyValue, possibly null, is returned.
      if (keyValue == null)
        makeElement();
      return topKeyValue;
  }

	private synchronized void makeElement()
	{
      if (keyBytes == null)
        return;

      topKeyValue = ops.createElem(doc, TAG_KEYVALUE);
      keyValue = ops.appendElem(topKeyValue, TAG_HWKEYVALUE);
      keyValue.appendChild (doc.createTextNode (EncodingHelper.encode (keyBytes, encoding)));
	}


  /** Encoding, binary or base64 */
  public synchronized void setEncoding (int encoding)
  {     
    if (this.encoding == encoding)
      return;
    this.encoding = encoding;
    keyValue = null;
    topKeyValue = null;
  }

  public synchronized PublicKey getAsPublicKey()
                throws NoSuchAlgorithmException,
                       InvalidKeyException,
                       InvalidKeySpecException
  {
   throw new InvalidKeySpecException("Error, Hardware Keys are always Private");
  }


  public synchronized PrivateKey getAsPrivateKey()
              throws NoSuchAlgorithmException,
                     InvalidKeyException,
                     InvalidKeySpecException
  {
		if (key == null)
		{
			try
			{
				// Created once and reused on later calls; a malformed name is reported as
				// InvalidKeySpecException.
				key = new HardwarePrivateKey(new URL(hardwareName));
			}
			catch(MalformedURLException murlex)
			{
				throw new InvalidKeySpecException(""+murlex);
			}
		}
          
		return key;
  }

}
