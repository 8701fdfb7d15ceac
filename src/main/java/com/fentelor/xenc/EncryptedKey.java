package com.fentelor.xenc;

import com.prinenex.xpath.XPathAPI;
import com.fentelor.digsig.encode.EncodingHelper;
import com.fentelor.digsig.encode.UtfDataOutputStream;
import com.fentelor.digsig.keys.XKeyInfo;
import com.fentelor.digsig.keys.XRSAKeyValue;
import com.fentelor.digsig.ops.X3DES;
import com.fentelor.digsig.ops.XHMAC_SHA1;
import com.fentelor.digsig.ops.XMac;
import com.fentelor.digsig.ops.XSymmetric;
import com.fentelor.resource.DOMOperations;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.resource.XMLResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.interfaces.RSAKey;
import java.security.spec.InvalidKeySpecException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class EncryptedKey {
	
	// Statics for nodenames and namespaces
	static XMLResource xml 						= ResourceFactory.getXMLResource();
	static final DOMOperations ops 		= DOMOperations.getInstance();
	static final Element xpathScope = ops.appendElementByExpandedName( xml.createDocument(), null, null, "x");
	static Element addElement( Node parent, String localName ) {		
		return ops.appendElementByExpandedName( parent, Definitions.XMLNS_XENC, Definitions.XENC_PREFIX, localName );
				
	}

	// Members
	private PrivateKey privateKey 	= null;
	private String	keyInfoBase64 	= null;
	private XKeyInfo keyInfo 				= null;
	private String auth						= null;

	// Setup statics for xpath searching
	static{
	
		ops.setNamespace( xpathScope, Definitions.XENC_PREFIX, Definitions.XMLNS_XENC );
    ops.setNamespace( xpathScope, "xkms", Definitions.XMLNS_XKMS );
    ops.setNamespace( xpathScope, "dsig", Definitions.XMLNS_DIGSIG );
		
	}
	
	private EncryptedKey() {
	}
	
	public EncryptedKey( PrivateKey key )
	{
		privateKey = key;
	}
	
	private void setCipherText( String base64 ) {
		keyInfoBase64 = base64;	
	}
	
	public static EncryptedKey fromDOM( Document doc ) throws MalformedElementException {
		
		// Norm, we have an encrypted key, that is a CipherData subelement...
		NodeList nl = (NodeList) XPathAPI.evaluate( ".//" + Definitions.XENC_PREFIX + ":"  + Definitions.TAG_ENCRYPTEDKEY, 
		doc, 
		xpathScope 
		);
		
		// Better be exactly one
		if( nl.getLength() != 1 )
			throw new MalformedElementException( "Missing <" + Definitions.TAG_ENCRYPTEDKEY + "> element", doc );
		Element result = (Element) nl.item(0);

		// Find cipherdata...
		nl = (NodeList) XPathAPI.evaluate( ".//" + Definitions.XENC_PREFIX + ":"  + Definitions.TAG_CIPHERTEXT,
		result,
		xpathScope 
		);
		if( nl.getLength() != 1 )
			throw new MalformedElementException( "Missing <EncryptedKey:" + Definitions.TAG_CIPHERTEXT + "> element", doc );
		result = (Element) nl.item(0);
		
		// First child better be text...
		Node text = result.getFirstChild();
		if( text == null || text.getNodeType() != Node.TEXT_NODE )
		 	throw new MalformedElementException( "<EncryptedKey:" + Definitions.TAG_CIPHERTEXT + "> does not contain text", doc );

		// Create a new empty thingy...
		EncryptedKey ret = new EncryptedKey();
		ret.setCipherText( text.getNodeValue() );
		
		return ret;
	}
		
	public void setAuth( String auth )
	{
		this.auth = auth;
	}
	
	public void encrypt() throws InitializationException
	{
		if( auth == null )
			throw new InitializationException( "No authentication key set" );
			
		// Get a document
		XMLResource xml = ResourceFactory.getXMLResource();
		Document document = xml.createDocument();
		
		// Create xki, and set it from the local rsa key
		XRSAKeyValue xki = new XRSAKeyValue( document );
		xki.setRSAKey( (RSAKey) privateKey );
	
		// Create the XKeyInfo container
		XKeyInfo kinfo = new XKeyInfo( document );
		kinfo.setKeyName( "No keyname here" );
		kinfo.setKeyValue( xki );
		
		// Bring it out to a datastream
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			publishXMLDocument( kinfo.getElement(), baos );
		}
		catch( IOException e )
		{
			throw new InitializationException( "Failed unrolling XKeyInfo" );
		}
		
		// Bring it to a string...
		String plainText = baos.toString();
		
		// Create an MAC..
		XMac macAlg = new XHMAC_SHA1();
		
		// Move to UTF
		byte[] utf	= getUTF( auth );
		if( utf == null )
			throw new InitializationException( "Bad authentication key" );

		// DigestAuthentication key	
		byte[] desKey = macAlg.getMac( utf, Definitions.PRIVATE_HMAC_KEY );
		
		// 3DES it...
		XSymmetric desAlg 		= new X3DES();
		byte[] encrypted = desAlg.encrypt( plainText.getBytes(), desKey );
				
		// Set the base64
		keyInfoBase64 = EncodingHelper.encode( encrypted, 1 );
	}
	
	private void publishXMLDocument( Element element, OutputStream out ) throws IOException {
		
		// Use an xmlresource
		XMLResource xml = ResourceFactory.getXMLResource();
		xml.publish( element, out, 1 );
	}
	

	public Document getXML() {
		
		// Use xml resource to publish
		XMLResource xml = ResourceFactory.getXMLResource();

		// Get a new document
		Document document = xml.createDocument();
		
		// Create an enc-xkeyinfo object
		Element encKeyElem 		= addElement( document, Definitions.TAG_ENCRYPTEDKEY );
		Element cipherTextElem	= addElement( encKeyElem, Definitions.TAG_CIPHERTEXT );
		
		// Add the base64
		Text b64 		= document.createTextNode( keyInfoBase64 );
		
		// Glue sucker...
		cipherTextElem.appendChild( b64 );
		return document;
	}
	
	public void decrypt() throws InitializationException {

		// Need something to decrypt
		if( keyInfoBase64 == null )
			throw new InitializationException( "Nothing to decrypt" );
			
		// Need an auth for that
		if( auth == null )
			throw new InitializationException( "No authentication key set" );
			
		// Decode the base64	
		byte[] decoded = EncodingHelper.decode( keyInfoBase64, 1 );
		
		// Create an MAC..
		XMac macAlg = new XHMAC_SHA1();
		
		// Move to UTF
		byte[] utf	= getUTF( auth );
		if( utf == null )
			throw new InitializationException( "Bad authentication key" );

		// DigestAuthentication key	
		byte[] desKey = macAlg.getMac( utf, Definitions.PRIVATE_HMAC_KEY );

		// 3DES it...
		XSymmetric desAlg 	= new X3DES();
		byte[] decrypted 		= desAlg.decrypt( decoded, desKey );
		
		// Make a string out of it
		String keyInfoAsString = new String( decrypted );
		
		// Make it a DOM document
		XMLResource xml = ResourceFactory.getXMLResource();
		
		// Document finally...
		Document keyDoc;
		
		try {
			// Get the keyinfo doc
			keyDoc = xml.parseXML( new StringReader( keyInfoAsString.trim() ));
			
			// Create a keyinfo (Hope it is an xkeyinfo)
			keyInfo = new XKeyInfo( keyDoc.getDocumentElement() );
		}
		catch( IOException e ) {
			throw new InitializationException( "Could not parse" );
		}
	
	}	
	public PrivateKey getPrivateKey() throws InitializationException 
	{
		if( keyInfo == null )
			throw new InitializationException( "No private key decrypted", null );
		
		// Should be an xrsa by now...
		XRSAKeyValue rsa = (XRSAKeyValue) keyInfo.getKeyValue();
		
		
		// Get the private key...
		try {
			return rsa.getAsRSAPrivateKey();
		}
		catch( NoSuchAlgorithmException e ) {
			throw new InitializationException( e.toString() );
		}
		catch( InvalidKeySpecException e ) {
			throw new InitializationException( e.toString() );
		}
	
	}

	private byte[] getUTF( String val )
	{
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    UtfDataOutputStream dos = new UtfDataOutputStream( baos );

    try {
      dos.writeUTFOnly( val );
    }
    catch( IOException ioe )
    {
      return null;
    }

    return baos.toByteArray();
		

	}

}
