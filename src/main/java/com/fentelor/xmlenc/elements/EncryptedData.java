/*
 * Encrypts an XML element, or only its content, with triple DES in CBC mode and stores the base64
 * result in a CipherData; it also reverses that to recover the XML text. A caller sets a key and a
 * cursor, then calls encrypt, which records the algorithm in EncryptionMethod and sets the Type
 * value. toXml then writes EncryptedData with Type, EncryptionMethod, optional KeyInfo and
 * CipherData. A parsed instance needs only a key before decrypt, and its plaintext is read back
 * through getDecryptedData. Padding is added and removed by this class itself, because the cipher
 * runs with NoPadding.
 */
package com.fentelor.xmlenc.elements;

import com.fentelor.datatypes.Base64;
import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.domutil.elements.ElementException;
import com.fentelor.domutil.elements.ElementExtension;
import com.fentelor.domutil.elements.ElementImpl;
import com.fentelor.util.Namespaces;
import com.fentelor.xmlenc.AlgorithmType;
import com.fentelor.xmlenc.tools.Converter;
import com.fentelor.xmlsig.elements.KeyInfo;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * <SPAN CLASS="strong">ENCRYPTED DATA</SPAN>
 * <UL>
 * <LI>Used to hold encrypted data (CipherValue or CipherReference)
 * </UL>
 * <P>
 * XML Construct:
 * <P>
 * <PRE>
 * &lt;EncryptedData  Id=?ID? Type=?URI? MimeType=?string?
 * 		           Encoding=?anyURI?&gt;
 *
 * 		&lt;EncryptionMethod/&gt;?
 *
 * 		&lt;ds:KeyInfo/&gt;?
 *
 * 		&lt;CipherData/&gt;
 *
 * 		&lt;EncryptionProperties&gt;?
 *
 * &lt;/EncryptedData&gt;
 *
 * &lt;EncryptionProperties  Id=?ID?&gt;
 *
 * 		&lt;EncryptionProperty  Target=?anyURI? Id=?ID?&gt;
 * 			mixed content (any elements or text)
 * 		&lt;/EncryptionProperty&gt;+
 *
 * &lt;/EncryptionProperties&gt;
 * <P>
 * </PRE>
 *
 */
public class EncryptedData extends ElementImpl {

	private final static String name = "EncryptedData";
	private final static String prefix = Namespaces.XMLENC.getPrefix();
	private final static String uri = Namespaces.XMLENC.getUri();
	private final static String[] ns = { EncryptedData.prefix, EncryptedData.uri };
	/**
	 * Type attribute values are the namespace URI with Element or Content appended. encrypt picks
	 * one, and the four-argument constructor compares against the Content value.
	 */
	private final static String elementEncryption = uri + "Element";
	private final static String contentEncryption = uri + "Content";
	private final static boolean DUMP = false;

	/**
	 * Both are shared by all instances and created lazily by init. random supplies the IV for each
	 * new-mode encryption, and staticIv is used only when the old mode is requested.
	 */
	private static IvParameterSpec staticIv;
	private static SecureRandom random;

	/**
	 * Must be set through setCursor before encrypt, which serialises the element under it.
	 * setCursor stores a clone, so later moves of the caller's cursor do not affect it.
	 */
	private DOMCursor		cursor;
	private Key					key;

	// attributes
	private boolean			isContentType;
	private String			encryptionType;

	// sub elements
	private EncryptionMethod encryptionMethod;
	private KeyInfo			keyInfo;
	private CipherData		cipherData;

	public EncryptedData() {
		encryptionMethod = new EncryptionMethod();
		keyInfo = new KeyInfo();
		cipherData = new CipherData();
		init();
	}

	public EncryptedData(	EncryptionMethod encryptionMethod,
							KeyInfo keyInfo,
							CipherData cipherData,
							String encryptionType) {
		this.encryptionMethod = encryptionMethod;
		this.keyInfo = keyInfo;
		this.cipherData = cipherData;
		this.encryptionType = encryptionType;
		// Any Type other than the Content URI counts as element encryption, and so does a null
		// Type, because equals(null) is false.
		this.isContentType = contentEncryption.equals(encryptionType);
		init();
	}

	private void init() {
		// The null checks make the first constructed instance create both shared objects; later
		// instances reuse them.
		if (random == null) {
			try {
				random = SecureRandom.getInstance("SHA1PRNG");
			} catch (NoSuchAlgorithmException e) {
				throw new UnsupportedOperationException(e.toString());
			}
		}
		// fixed IV used by the old encryption/decryption mode
		if (staticIv == null) {
			byte ran[] = new byte[] { 0x0c, 0x22, 0x2c, 0x11, 0x5f, 0x57, 0x41, 0x2b };
			staticIv = new IvParameterSpec(ran);
		}
	}

	public void setKey(Key key) {
		this.key = key;
	}

	public void setCursor(DOMCursor cursor) {
		this.cursor = cursor.cloneCursor();
	}

	/**
	 * Sets an an existing <code>KeyInfo</code> object
	 * @param keyInfo
	 */
	public void setKeyInfo(com.fentelor.xmlsig.KeyInfo keyInfo) {
		this.keyInfo = new KeyInfo(keyInfo);
	}

	public com.fentelor.xmlsig.KeyInfo getKeyInfo() {
		return (keyInfo != null) ? keyInfo.getKeyInfo() : null;
	}

	/**
	 * Sets an <code>EncryptedKey</code> as the extension of a new
	 * <code>KeyInfo</code> object
	 * @param encryptedKey
	 */
	public void setEncryptedKey(EncryptedKey encryptedKey) {
		// Replaces any earlier KeyInfo, so a KeyInfo given through setKeyInfo is dropped and only
		// the EncryptedKey extension is kept.
		keyInfo = new KeyInfo();
		keyInfo.setExtension(encryptedKey);
	}

	public EncryptedKey getEncryptedKey() {
		if (keyInfo != null) {
			ElementExtension ext = keyInfo.getExtension();
			if (ext instanceof EncryptedKey)
				return (EncryptedKey) ext;
		}
		return null;
	}

	public boolean isContentType() {
		return isContentType;
	}

	/**
	 * Encrypts the element at the cursor into the <code>cipherData</code> object.
	 * @param type
	 *            Type describing the algorithm. For now only
	 *            <code>TRIPLEDES</code> is supported
	 * @param encryptContent
	 *            If set to <code>true</code> content encryption will be used,
	 *            else element encryption will be used.
	 * @param useOldEncrypt
	 *            If set to <code>true</code> the fixed IV is used, else a
	 *            random IV is prepended to the encrypted bytes.
	 */
	public void encrypt(AlgorithmType type,
						boolean encryptContent,
						boolean useOldEncrypt) throws IllegalArgumentException {

		if (type != AlgorithmType.TRIPLEDES) {
			throw new IllegalArgumentException("AlgorithmType must be TRIPLEDES for key encryption");
		}
		String s;
		if (encryptContent) {
			// Content mode serialises only the element's children, while element mode serialises
			// the element itself. The choice is stored in the Type attribute at the end of this
			// method.
			s = Converter.xmlContentToString(cursor.getElement());
		} else {
			s = Converter.xmlElementToString(cursor.getElement());
		}

		String cipher = "DESede/CBC/NoPadding";
		try {
			Cipher c = Cipher.getInstance(cipher);
			byte dec[];
			byte enc[];
			dec = s.getBytes("UTF-8");
			// The cipher is NoPadding, so padding is applied here to bring the length to a
			// multiple of the 8-byte DES block.
			dec = addPadding(dec);
			if (useOldEncrypt) {
				c.init(Cipher.ENCRYPT_MODE, key, staticIv);
				enc = c.doFinal(dec);
			} else {
				// New mode draws a random 8-byte IV for each call and stores it as the first 8
				// bytes of the output. For example, 13 plaintext bytes padded to 16 give 24 bytes
				// before base64.
				byte ivBytes[] = new byte[8];
				random.nextBytes(ivBytes);
				IvParameterSpec encryptIv = new IvParameterSpec(ivBytes);
				c.init(Cipher.ENCRYPT_MODE, key, encryptIv);
				byte dataBytes[] = c.doFinal(dec);
				enc = new byte[8 + dataBytes.length];
				System.arraycopy(ivBytes, 0, enc, 0, 8);
				System.arraycopy(dataBytes, 0, enc, 8, dataBytes.length);
			}
			s = Base64.encode(enc);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e.toString());
		} catch (Exception e) {
			// Any JCE failure, such as an unsuitable key, becomes an IllegalArgumentException. In
			// that case cipherData, encryptionMethod and the type fields are left unchanged,
			// because they are set only after this block.
			throw new IllegalArgumentException("Probable mismatch of key with algorithm: " + e);
		}
		encryptionMethod.setAlgorithmType(type);
		cipherData.setEncryptedValue(s);
		isContentType = encryptContent;
		encryptionType = isContentType ? contentEncryption : elementEncryption;
	}

	public void decrypt(boolean useOldDecrypt) {
		AlgorithmType type = encryptionMethod.getAlgorithmType();

		String cipher = "DESede/CBC/NoPadding";

		try {
			Cipher c = Cipher.getInstance(cipher);
			// useOldDecrypt must match the mode used by encrypt. The new mode takes the IV from
			// the first 8 decoded bytes and decrypts the rest, so 24 decoded bytes yield 16 padded
			// plaintext bytes.
			byte enc[] = Base64.decode(cipherData.getEncryptedValue());
			byte dec[];
			if (useOldDecrypt) {
				c.init(Cipher.DECRYPT_MODE, key, staticIv);
				dec = c.doFinal(enc);
			} else {
				IvParameterSpec decryptIv = new IvParameterSpec(enc, 0, 8);
				c.init(Cipher.DECRYPT_MODE, key, decryptIv);
				dec = c.doFinal(enc, 8, enc.length - 8);
			}
			// Strips the padding added by addPadding before the bytes are turned back into UTF-8
			// text.
			dec = removePadding(dec);
			cipherData.setDecryptedValue(new String(dec, "UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e.toString());
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalArgumentException("Probable mismatch of key with algorithm: " + e);
		}
	}

	public static EncryptedData fromXml(DOMCursor c) throws ElementException {
		DOMCursor cc = c.cloneCursor();
		cc.moveToChild(uri, name);
		// The Type string is kept exactly as read and passed to the constructor, where it decides
		// isContentType.
		String type = cc.getAttribute("Type");
		EncryptionMethod encryptionMethod = (EncryptionMethod) EncryptionMethod.fromXml(cc);
		KeyInfo keyInfo = null;
		// KeyInfo is optional. When present, its extension is parsed through
		// EncryptedKey.INSTANCE, so an embedded EncryptedKey is then returned by getEncryptedKey.
		if (KeyInfo.isAnElementIn(cc)) {
			keyInfo = KeyInfo.fromXml(cc, EncryptedKey.INSTANCE);
		}
		CipherData cipherData = CipherData.fromXml(cc);
		return new EncryptedData(encryptionMethod, keyInfo, cipherData, type);
	}

	public String getDecryptedData() {
		return cipherData.getDecryptedValue();
	}

	public void toXml(DOMWriteCursor wc) {
		wc = wc.addUnder(uri, prefix, name);
		// The Type value is either the one set by encrypt or the one read by fromXml.
		wc.setAttribute("Type", encryptionType);
		encryptionMethod.toXml(wc);
		if (keyInfo != null)
			keyInfo.toXml(wc);
		cipherData.toXml(wc);
	}

	/**
	 * Adds 1 to 8 bytes, each holding the pad count. An input that is already a multiple of 8
	 * still gains a full block. For example, 13 bytes gain three bytes of value 3, and 16 bytes
	 * gain eight bytes of value 8.
	 */
	private byte[] addPadding(byte in[]) {
		int len = 8 - (in.length % 8);
		byte out[] = new byte[in.length + len];
		System.arraycopy(in, 0, out, 0, in.length);
		for (int i = in.length; i < out.length; i++) {
			out[i] = (byte) len;
		}
		return out;
	}

	private byte[] removePadding(byte in[]) throws BadPaddingException {
		// The last byte gives the pad count, and a value outside 1 to 8 is rejected. That usually
		// follows a wrong key or IV. For example, a final byte of 3 on 16 bytes leaves 13.
		int len = in[in.length - 1];
		if ((len < 1) || (len > 8))
			throw new BadPaddingException("bad pad length: " + len);
		byte out[] = new byte[in.length - len];
		System.arraycopy(in, 0, out, 0, out.length);
		return out;
	}
}
