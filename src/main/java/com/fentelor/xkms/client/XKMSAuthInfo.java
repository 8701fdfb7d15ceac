package com.fentelor.xkms.client;

import com.fentelor.datatypes.Base64;
import com.fentelor.definitions.XKMSDefinitions;
import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.resource.XMLResource;
import com.fentelor.xmlsig.HMACKey;
import com.fentelor.xmlsig.RSAVerifyingKey;
import com.fentelor.xmlsig.Signer;
import com.fentelor.xpath.XPath;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.text.StringCharacterIterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Manages and handles authorization either through a key pair, client-side digest passphrase,
 * or cleartext passphrase.
 */

public class XKMSAuthInfo
{
	public static final int KEYPAIR_SIGNATURE = 0x01;
	public static final int PASSPHRASE_SIGNATURE = 0x02;
	public static final int CLEARTEXT_PASSPHRASE = 0x03;
	int type;
	PublicKey pubKey;
	PrivateKey privKey;
	X509Certificate cert;
	String secret = null;
	String phrase = null;

	/**
	  * Constructor for XKMSAuthInfo Objects
	  * @param revocationPassPhrase String for PassPhrase element of the request.
	  * @param sharedSecret Shared secret used for the passphrase signature.
	  * @param type Message signature type.
	  * @param kp Keypair to use for a signed Message Signature
	  */
	public XKMSAuthInfo(String revocationPassPhrase,String sharedSecret,int type,KeyPair kp)
	{
		secret = sharedSecret;
		phrase = revocationPassPhrase;
		if (kp != null)
		{
			pubKey = kp.getPublic();
			privKey = kp.getPrivate();
		}
		this.type = type;
		processSharedSecret();
	}

	/**
	  * Constructor for XKMSAuthInfo using a passphrase signature.
	  * @param revocationPassPhrase String for PassPhrase element of the request.
	  * @param sharedSecret Shared secret used for the passphrase signature.
	  */ 
	public XKMSAuthInfo(String revocationPassPhrase,String sharedSecret)
	{
		secret = sharedSecret;
		phrase = revocationPassPhrase;
		type = PASSPHRASE_SIGNATURE;
		processSharedSecret();
	}

	/**
	  * Constructor for XKMSAuthInfo using a certificate signature.
	  * @param revocationPassPhrase String for PassPhrase element of the request.
	  * @param cert Certificate whose public key is used for the signature.
	  * @param privateKey Private key used to sign.
	  */ 
	public XKMSAuthInfo(String revocationPassPhrase, X509Certificate cert, PrivateKey privateKey )
	{
		this.pubKey = cert.getPublicKey();
		this.privKey = privateKey;
		this.cert = cert;
		this.phrase = revocationPassPhrase;
		this.type = KEYPAIR_SIGNATURE;
	}

	XKMSAuthInfo(String revocationPassPhrase)
	{
		phrase = revocationPassPhrase;
	}

	/**
	 * @return The processed shared secret, or null if none specified.
	 */	
	public String getSharedSecret() { return secret; }

	private void processSharedSecret()
	{
		if (secret == null)
			return;

		// lowercase and strip whitespace and control characters
		StringBuffer sb = new StringBuffer();
		StringCharacterIterator si = new StringCharacterIterator(secret.trim().toLowerCase());
		for (char c=si.first();c!=si.DONE;c=si.next())
		{
			if (!Character.isWhitespace(c) && !Character.isISOControl(c))
			{
				sb.append(c);
			}
		}
		secret = sb.toString();
	}

	private byte[] getUTF(String val) throws XKMSIllegalArgumentException {

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream( baos );

    try {
      dos.writeUTF( val );
    }
    catch( IOException shouldNeverHappen ) {
    }

    // Truncate leading len of 2 bytes...
    byte[] fullBytes = baos.toByteArray();
    byte[] bytes = new byte[ fullBytes.length - 2 ];
    System.arraycopy( fullBytes, 2, bytes, 0, bytes.length );

    return bytes;

	}

	void setPassPhraseXML(Document doc,Element el,boolean doRegister) throws XKMSIllegalArgumentException
	{
		if (phrase != null)
		{
			Element passphrase = XKMSCommon.addXKMSElement(el,"PassPhrase");
			byte [] macresults;

			// Normalize the passphrase: HMAC over its UTF bytes
			HMACKey hmacKey = new HMACKey(XKMSDefinitions.PASS_NORMALIZE_HMAC_KEY);
			try
			{
				macresults = hmacKey.signData(getUTF(phrase));
			}
			catch(Exception e)
			{ throw new XKMSIllegalArgumentException(e); }

			// For a register request, MAC the normalized value again with the register key
			if (doRegister)
			{
				hmacKey = new HMACKey(XKMSDefinitions.PASS_REGISTER_HMAC_KEY);
				try
				{
					// This is actually the macresults OF the PASS_NORMALIZE_HMAC_KEY
					macresults = hmacKey.signData(macresults);
				}
				catch(Exception e)
				{ throw new XKMSIllegalArgumentException(e); }
			}
			passphrase.appendChild(doc.createTextNode(Base64.encode(macresults)));
		}
	}

	void setSharedSecretXML(XMLResource xml,Document doc,Element el,Element keybinding) throws XKMSIllegalArgumentException
	{
		switch (type)
		{
			case KEYPAIR_SIGNATURE:
			try
			{
				Element kbauth = XKMSCommon.addXKMSElement(el,"KeyBindingAuth");

				Signer signer = null;

				if( cert != null )
				{
					// Sign with the certificate
					signer = new Signer(doc,privKey,cert);
				}
				else
				{
					// Just the pub key...
					signer = new Signer(doc,privKey,pubKey);
				}

				signKeyBinding( kbauth, keybinding, signer );
			}
			catch(Exception e)
			{ throw new XKMSIllegalArgumentException(e); }
			break;

			case PASSPHRASE_SIGNATURE:
			try
			{
				HMACKey hmacKey = new HMACKey(XKMSDefinitions.AUTH_HMAC_KEY);

				// Derive the signing key from the processed shared secret
				hmacKey = new HMACKey(hmacKey.signData(getUTF(secret)));

				Element kbauth = XKMSCommon.addXKMSElement(el,"KeyBindingAuth");

				Signer signer = new Signer(doc,hmacKey);

				signKeyBinding( kbauth, keybinding, signer );
			}
			catch(Exception e)
			{ throw new XKMSIllegalArgumentException(e); }
			break;

			case CLEARTEXT_PASSPHRASE:
			{
				// use cleartext passphrase
				Element pass = XKMSCommon.addXKMSElement(el,"PassPhraseAuth");
				pass.appendChild(doc.createTextNode(phrase));
			}
			break;
		}
	}

	private void signKeyBinding(Element kbauth, Element keybinding, Signer signer) throws Exception
	{

			signer.addReference(new XPath("//*[@Id='"+keybinding.getAttribute("Id")+"']"));

			// Get a cursor to the element being signed
			DOMWriteCursor kbauthCursor = new DOMWriteCursor( kbauth );
			XPath kbauthXPath = kbauthCursor.createXPath();

			// Sign the sucker
			DOMCursor signedDoc = new DOMCursor( signer.sign( kbauthXPath ) );
			signedDoc.moveToXPath( kbauthXPath );

			// Copy over the new one
			kbauthCursor.copyOver( signedDoc);
	}

	/**
	 * Adds any necessary proof of possession data to the specified XML tree.
	 * @param doc The Document used to create the elements
	 * @param el The Element (new or existing) in which the information is appended
	 * @param procinfo XKMSProcessInfo object which contains extra info for the register request
	 * @param spkidata SPKI data (not used)
	 * @param xkd XKMSKeyData object holding private key information
	 * @throws XKMSIllegalArgumentException malformed or incorrect data
	 */
	void setProofOfPossession(XMLResource xml,Document doc,Element el,Element keybinding,XKMSProcessInfo procinfo,
		byte [] spkidata, XKMSKeyData xkd) throws XKMSIllegalArgumentException
	{
		try
		{
			Element proof = XKMSCommon.addXKMSElement(el,"ProofOfPossession");
			Signer signer = new Signer(doc,xkd.getSigningKey(),new RSAVerifyingKey(xkd.getPublicKey()) );
			signer.addReference(new XPath("//*[@Id='"+keybinding.getAttribute("Id")+"']"));

			// Get a cursor to the element being signed
			DOMWriteCursor proofCursor = new DOMWriteCursor( proof );
			XPath proofXPath = proofCursor.createXPath();

			// Sign the sucker
			DOMCursor signedDoc = new DOMCursor( signer.sign( proofXPath ) );
			signedDoc.moveToXPath( proofXPath );

			// Copy over the new one
			proofCursor.copyOver( signedDoc);
		}
		catch(Exception e)
		{ throw new XKMSIllegalArgumentException( e ); }
	}
}
