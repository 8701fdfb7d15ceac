/*
 * Holds the cipher text of an XML Encryption element as a base64 CipherValue, along with a second
 * CipherValue that receives the plaintext after decryption and a CipherReference. fromXml reads
 * these from the CipherData child under the given cursor, and toXml writes a CipherData element
 * carrying the encrypted value.
 */
package com.fentelor.xmlenc.elements;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.domutil.elements.ElementImpl;
import com.fentelor.util.Namespaces;

/**
 * <SPAN CLASS="strong">CIPHER DATA</SPAN>
 * <UL>
 * <LI>Used to hold encrypted data (CipherValue or CipherReference)
 * </UL>
 * <P>
 * XML Construct:
 * <P>
 * <PRE>
 * &lt;CipherData&gt;
 * &lt;CipherValue&gt;xs:base64element;</CipherValue&gt;
 * &lt;/CipherData&gt;
 * <P>
 * </PRE>
 *
 */
public class CipherData extends ElementImpl {

	private static String	name = "CipherData";
	private static String	prefix = Namespaces.XMLENC.getPrefix();
	private static String	uri = Namespaces.XMLENC.getUri();
	private static String[] ns = { prefix, uri };

	// sub elements
	private CipherValue		encryptedValue;
	/**
	 * Filled by EncryptedData.decrypt through setDecryptedValue. It is neither read from nor
	 * written to XML, so it starts empty after fromXml.
	 */
	private CipherValue		decryptedValue;
	private CipherReference cipherReference;

	public CipherData() {
		encryptedValue = new CipherValue();
		decryptedValue = new CipherValue();
		cipherReference = new CipherReference();
	}

	/**
	 * Used only by fromXml, so a parsed instance shares the CipherValue and CipherReference
	 * produced by parsing.
	 */
	private CipherData(CipherValue encryptedValue,
					   CipherReference cipherReference) {
		this.encryptedValue = encryptedValue;
		decryptedValue = new CipherValue();
		this.cipherReference = cipherReference;
	}

	public void setEncryptedValue(String base64) {
		encryptedValue.setValue(base64);
	}

	public String getEncryptedValue() {
		return encryptedValue.getValue();
	}

	public void setDecryptedValue(String val) {
		decryptedValue.setValue(val);
	}

	public String getDecryptedValue() {
		return decryptedValue.getValue();
	}

	public static CipherData fromXml(DOMCursor cursor) {
		// Works on a clone, so the caller's cursor stays on the parent element and later siblings
		// can still be parsed from it.
		DOMCursor cc = cursor.cloneCursor();
		cc.moveToChild(uri, name);
		CipherValue cipherValue = CipherValue.fromXml(cc);
		CipherReference cipherReference = CipherReference.fromXml(cc);
		return new CipherData(cipherValue, cipherReference);
	}

	public void toXml(DOMWriteCursor wc) {
		wc = wc.addUnder(uri, prefix, name);
		encryptedValue.toXml(wc);
	}
}
