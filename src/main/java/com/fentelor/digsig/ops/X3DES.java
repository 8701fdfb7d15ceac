/*
 * Encrypts and decrypts byte arrays with Triple DES (DESede) under the xmldsig 3des algorithm
 * identifiers. Both methods first shape the key to 24 bytes, then take a Cipher from a shared
 * stack of engines, initialize it for the needed mode, and push it back afterwards. Engines are
 * therefore reused across calls and between encryption and decryption. A failure is printed and
 * yields an empty array rather than an exception.
 */
package com.fentelor.digsig.ops;

import java.security.Key;
import java.util.EmptyStackException;
import java.util.Stack;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class X3DES extends XSymmetric  {

    public static final String NAME="3DES";
    public static final String NAMESPACE_URI="http://www.w3.org/2000/09/xmldsig#3des";
    /**
     * Earlier identifier for the same algorithm, reported as compatible.
     */
    public static final String [] COMPAT_NAMESPACE_URIs = new String []{
    	"http://www.w3.org/2000/03/xmldsig#3des"
    };

    public String getName() {
        return NAME;
    }

    public String getNamespaceURI() {
        return NAMESPACE_URI;
    }

    public String [] getCompatibleNamespaceURIs() {
        return COMPAT_NAMESPACE_URIs;
    }


    /**
     * Pool of DESede Cipher objects shared by encrypt and decrypt; each call re-initializes the
     * engine, so the previous mode and key do not carry over.
     */
    private Stack encrypt_engines = new Stack();

	public byte [] encrypt(byte [] data,byte rawKey[]) {
        byte [] key;
        // Shorter keys are zero-padded at the end and longer keys are cut to the first 24 bytes;
        // for example, a 16-byte key becomes those 16 bytes followed by 8 zero bytes.
        if(rawKey.length==24)
            key=rawKey;
        else {
            key = new byte[24];
            if(rawKey.length<24)
                System.arraycopy(rawKey,0,key,0,rawKey.length);
            else
                System.arraycopy(rawKey,0,key,0,24);
        }

        Cipher encrypt=null;
        SecretKeyFactory skf=null;
	    try {
            try {
        	    encrypt = (Cipher)encrypt_engines.pop();
	    	} catch(EmptyStackException empty) {
        	    // A new engine is created only when the pool is empty.
        	    encrypt = Cipher.getInstance("DESede");
	    	}
            skf = SecretKeyFactory.getInstance("DESede");
	        DESedeKeySpec d3KeySpec = new DESedeKeySpec(key);
	        Key d3Key = skf.generateSecret(d3KeySpec);
	        encrypt.init(Cipher.ENCRYPT_MODE, d3Key);
	        return encrypt.doFinal(data);
	    } catch(Exception e) {
	        e.printStackTrace();
	        return new byte[0];
	    } finally {
	    	// The engine goes back to the pool even when init or doFinal failed.
	    	if(null!=encrypt) encrypt_engines.push(encrypt);
	    }
	}

	public byte [] decrypt(byte [] data,byte rawKey[]) {
        byte [] key;
        // Same 24-byte key shaping as encrypt.
        if(rawKey.length==24)
            key=rawKey;
        else {
            key = new byte[24];
            if(rawKey.length<24)
                System.arraycopy(rawKey,0,key,0,rawKey.length);
            else
                System.arraycopy(rawKey,0,key,0,24);
        }

        Cipher encrypt=null;
        SecretKeyFactory skf=null;
	    try {
            try {
        	    encrypt = (Cipher)encrypt_engines.pop();
	    	} catch(EmptyStackException empty) {
        	    encrypt = Cipher.getInstance("DESede");
	    	}
            skf = SecretKeyFactory.getInstance("DESede");
	        DESedeKeySpec d3KeySpec = new DESedeKeySpec(key);
	        Key d3Key = skf.generateSecret(d3KeySpec);
	        encrypt.init(Cipher.DECRYPT_MODE, d3Key);
	        return encrypt.doFinal(data);
	    } catch(Exception e) {
	        e.printStackTrace();
	        return new byte[0];
	    } finally {
	    	if(null!=encrypt) encrypt_engines.push(encrypt);
	    }
	}


}
