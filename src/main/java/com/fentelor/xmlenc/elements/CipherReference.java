/*
 * Represents a CipherReference element in the XML Encryption namespace that carries no data.
 * Parsing yields a fresh instance, and writing adds an empty element under the write cursor.
 */
package com.fentelor.xmlenc.elements;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.domutil.elements.ElementImpl;
import com.fentelor.util.Namespaces;

/**
 * <SPAN CLASS="strong">CIPHER REFERENCE</SPAN>
 * <UL>
 * <LI>Reference to encrypted data; written as an empty element
 * </UL>
 *
 */
public class CipherReference extends ElementImpl {

	private static String	name = "CipherReference";
	private static String	prefix = Namespaces.XMLENC.getPrefix();
	private static String	uri = Namespaces.XMLENC.getUri();
	private static String[] ns = { prefix, uri };

	public static CipherReference fromXml(DOMCursor cursor) {
		return new CipherReference();
	}

	public void toXml(DOMWriteCursor wc) {
		// The child cursor returned here is not used further, because the element gets no
		// attributes or children.
		wc = wc.addUnder(uri, prefix, name);
	}

}
