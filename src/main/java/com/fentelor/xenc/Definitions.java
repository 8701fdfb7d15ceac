/*
 * Constants for the xenc code: the element names and prefix EncryptedKey writes and queries,
 * namespace URIs bound for its XPath lookups, and the HMAC key for deriving its 3DES key.
 */
package com.fentelor.xenc;

public interface Definitions {

	public static final String	TAG_ENCRYPTEDKEY	= "EncryptedKey";
	public static final String	TAG_CIPHERTEXT = "CipherData";
	public static final String	XENC_PREFIX			= "xenc";	
    public static final String  XMLNS_XENC      		= "http://www.w3.org/2001/04/xmlenc#";
    public static final String  XMLNS_XKMS      		= "http://www.xkms.org/schema/xkms-2001-01-20";
    public static final String  XMLNS_DIGSIG    		= "http://www.w3.org/2000/09/xmldsig#";
    public static final byte[]	PRIVATE_HMAC_KEY	= {
	    							(byte) 0x00  
    							};

}
