/*
 * Wraps a triple-DES content key with the RSA1_5 algorithm type and stores the result as base64 in
 * CipherData; it also unwraps that back into a DESede key. To wrap, a caller sets keyToEncrypt and
 * encryptionKey and then calls encrypt. To unwrap, a caller sets decryptionKey on a parsed
 * instance, calls decrypt and reads getDecryptedKey. As an ElementExtension, it lets a KeyInfo
 * parser pick up an EncryptedKey child through the shared INSTANCE. getCipher looks up the JCE
 * cipher and, if the installed providers lack it, tries BouncyCastle.
 */
package com.fentelor.xmlenc.elements;

import com.fentelor.datatypes.Base64;
import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.domutil.elements.ElementException;
import com.fentelor.domutil.elements.ElementExtension;
import com.fentelor.domutil.elements.ElementImpl;
import com.fentelor.util.Debug;
import com.fentelor.util.Namespaces;
import com.fentelor.xmlenc.AlgorithmType;
import com.fentelor.xmlsig.elements.KeyInfo;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * <SPAN CLASS="strong">ENCRYPTED KEY</SPAN>
 * <UL>
 * <LI>Used to hold encrypted data (CipherValue or CipherReference)
 * </UL>
 * <P>
 * XML Construct:
 * <P>
 * <PRE>
 * 	&lt;EncryptedKey Id?="ID" Recipient?="string"&gt;
 *   &lt;EncryptionMethod/&gt;
 *   &lt;ds:KeyInfo/&gt;?
 *   &lt;CipherData/&gt;
 * &lt;/EncryptedKey&gt;
 *
 * &lt;ReferenceList&gt;?
 * 			&lt;DataReference URI=?anyURI&gt;
 * 			&lt;KeyReference URI=?anyURI&gt;
 * 		 &lt;/ReferenceList&gt;
 *
 * 		   &lt;EncryptionProperties&gt;?
 * 			   &lt;EncryptionProperty Target=?anyURI?&gt;
 * 				   any element or text
 * 			   &lt;/EncryptionProperty&gt;
 * 		   &lt;/EncryptionProperties&gt;
 * <P>
 * </PRE>
 *
 */
public class EncryptedKey extends ElementImpl implements ElementExtension {

	/**
	 * This instance holds no key material of its own. It is passed to KeyInfo.fromXml so that
	 * parsing can call the instance method fromXml.
	 */
	static EncryptedKey		INSTANCE = new EncryptedKey();
	private static String	name = "EncryptedKey";
	private static String	prefix = Namespaces.XMLENC.getPrefix();
	private static String	uri = Namespaces.XMLENC.getUri();
	private static String[] ns = { prefix, uri };
	private final static boolean DUMP = false;

	private DOMCursor		cursor;
	private Key					encryptionKey;
	private Key					decryptionKey;
	/**
	 * Holds the key to be wrapped before encrypt and the unwrapped key after decrypt.
	 * getDecryptedKey returns this same field.
	 */
	private Key					keyToEncrypt;

	// sub elements
	private EncryptionMethod encryptionMethod;
	private KeyInfo			keyInfo;
	private CipherData		cipherData;

	public EncryptedKey() {
		encryptionMethod = new EncryptionMethod();
		keyInfo = new KeyInfo();
		cipherData = new CipherData();
	}

	public EncryptedKey(EncryptionMethod encryptionMethod,
						KeyInfo keyInfo,
						CipherData cipherData) {
		this.encryptionMethod = encryptionMethod;
		this.keyInfo = keyInfo;
		this.cipherData = cipherData;
	}

	public void setEncryptionKey(Key encryptionKey) {
		this.encryptionKey = encryptionKey;
	}

	public void setDecryptionKey(Key decryptionKey) {
		this.decryptionKey = decryptionKey;
	}

	public void setKeyToEncrypt(Key keyToEncrypt) {
		this.keyToEncrypt = keyToEncrypt;
	}

	public Key getDecryptedKey() {
		return keyToEncrypt;
	}

	public void setCursor(DOMCursor cursor) {
		this.cursor = cursor.cloneCursor();
	}

	public void setKeyInfo(com.fentelor.xmlsig.KeyInfo keyInfo) {
		this.keyInfo = new KeyInfo(keyInfo);
	}

	public com.fentelor.xmlsig.KeyInfo getKeyInfo() {
		return (keyInfo != null) ? keyInfo.getKeyInfo() : null;
	}

	public void encrypt(AlgorithmType type) throws NoSuchAlgorithmException, IllegalArgumentException {
		if (type != AlgorithmType.RSA1_5)
			throw new IllegalArgumentException("AlgorithmType must be RSA1_5 for key encryption");
		String cipher = type.getJceAlgorithm();
		String s;
		try {
			// getEncoded supplies the raw key bytes that are wrapped. The cipher transformation
			// comes from the algorithm type's JCE name.
			byte dec[] = keyToEncrypt.getEncoded();
			Cipher c = getCipher(cipher);
			c.init(Cipher.ENCRYPT_MODE, encryptionKey);
			byte enc[] = c.doFinal(dec);
			s = Base64.encode(enc);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e.toString());
		} catch (Exception e) {
			throw new IllegalArgumentException("Probable mismatch of key with algorithm: " + e);
		}
		encryptionMethod.setAlgorithmType(type);
		cipherData.setEncryptedValue(s);
	}

	/**
	 * The unwrapped bytes are always treated as a DESede key, which matches the only cipher
	 * EncryptedData uses.
	 */
	private Key convertToKey(byte[] b) {
		return new SecretKeySpec(b, "DESede");
	}

	public void decrypt() throws NoSuchAlgorithmException {
		AlgorithmType type = encryptionMethod.getAlgorithmType();
		String cipher = type.getJceAlgorithm();
		// The level check avoids building the message string when full debugging is off.
		if (Debug.getLevel() >= Debug.ALL)
			Debug.out("Decrypting using cipher: " + cipher, Debug.ALL);
		try {
			byte enc[] = Base64.decode(cipherData.getEncryptedValue());
			Cipher c = getCipher(cipher);
			c.init(Cipher.DECRYPT_MODE, decryptionKey);
			byte dec[] = c.doFinal(enc);
			keyToEncrypt = convertToKey(dec);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e.toString());
		} catch (Exception e) {
			throw new IllegalArgumentException("Probable mismatch of key with algorithm: " + e);
		}
	}

	// falls back to a temporarily installed BouncyCastle provider
	public static Cipher getCipher(String alg) throws NoSuchAlgorithmException {
		try {
			// The installed providers are tried first; the fallback below runs only for
			// NoSuchAlgorithmException.
			return Cipher.getInstance(alg);
		} catch (NoSuchAlgorithmException e) {
			final String BC = "BC";
			// The fallback runs only when BC is not already registered. The provider is loaded by
			// reflection, so BouncyCastle is needed only at run time. It is inserted at position 2
			// for this single getInstance call and removed again in finally.
			if (Security.getProvider(BC) == null) {
				try {
					Class bcProvider = Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
					Security.insertProviderAt((Provider) bcProvider.newInstance(), 2);
				} catch (Exception ie) {
					// If BouncyCastle cannot be loaded, or it also lacks the algorithm, the
					// original lookup failure is rethrown.
					throw e;
				}
				try {
					return Cipher.getInstance(alg, BC);
				} catch (Exception l) {
					throw e;
				} finally {
					Security.removeProvider(BC);
				}
			} else
				throw e;
		} catch (Exception e) {
			// Other lookup failures, such as NoSuchPaddingException, are turned into
			// NoSuchAlgorithmException so callers handle a single exception type.
			throw new NoSuchAlgorithmException(e.toString());
		}
	}

	// returns null when the cursor has no EncryptedKey child
	public ElementExtension fromXml(DOMCursor cursor) {
		try {
			// moveToChild moves this cursor itself, so moveToParent puts it back before
			// fromXmlStatic clones it and descends on its own. The caller's cursor therefore ends
			// where it started.
			if (cursor.moveToChild(uri, name)) {
				cursor.moveToParent();
				return fromXmlStatic(cursor);
			} else
				return null;
		} catch (ElementException e) {
			throw new IllegalArgumentException(e.toString());
		}
	}

	/**
	 * Reads EncryptionMethod, then an optional KeyInfo parsed without an extension handler, then
	 * CipherData, all from a clone positioned on the EncryptedKey child.
	 */
	public static EncryptedKey fromXmlStatic(DOMCursor c) throws ElementException {
		DOMCursor cc = c.cloneCursor();
		cc.moveToChild(uri, name);
		EncryptionMethod encryptionMethod = (EncryptionMethod) EncryptionMethod.fromXml(cc);
		KeyInfo keyInfo = null;
		if (KeyInfo.isAnElementIn(cc))
			keyInfo = KeyInfo.fromXml(cc);
		CipherData cipherData = CipherData.fromXml(cc);
		return new EncryptedKey(encryptionMethod, keyInfo, cipherData);
	}

	public void toXml(DOMWriteCursor wc) {
		wc = wc.addUnder(uri, prefix, name);
		encryptionMethod.toXml(wc);
		if (keyInfo != null)
			keyInfo.toXml(wc);
		cipherData.toXml(wc);
	}
}
