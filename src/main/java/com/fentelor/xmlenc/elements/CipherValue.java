package com.fentelor.xmlenc.elements;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.domutil.elements.ElementImpl;
import com.fentelor.util.Namespaces;

/**
 * <SPAN CLASS="strong">CIPHER VALUE</SPAN>
 * <UL>
 * <LI>Used to hold encrypted data (CipherValue or CipherReference)
 * </UL>
 * <P>
 * XML Construct:
 * <P>
 * <PRE>
 * &lt;CipherValue&gt;xs:base64element;</CipherValue&gt;
 * <P>
 * </PRE>
 *
 */
public class CipherValue extends ElementImpl {

	private static String	name = "CipherValue";
	private static String	prefix = Namespaces.XMLENC.getPrefix();
	private static String	uri = Namespaces.XMLENC.getUri();
	private static String[] ns = { prefix, uri };

	// text content
	private String			base64;

	public CipherValue() {
	}

	public void setValue(String base64) {
		this.base64 = base64;
	}

	public String getValue() {
		return base64;
	}

	public static CipherValue fromXml(DOMCursor cursor) {
		DOMCursor cc = cursor.cloneCursor();
		cc.moveToChild(uri, name);
		CipherValue c = new CipherValue();
		c.setValue(cc.getText());
		return c;
	}

	public void toXml(DOMWriteCursor wc) {
		wc = wc.addUnder(uri, prefix, name);
		wc.setText(base64);
	}
}
