package com.fentelor.xmlenc.elements;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.domutil.elements.Element;
import com.fentelor.domutil.elements.ElementImpl;
import com.fentelor.util.Namespaces;
import com.fentelor.xmlenc.AlgorithmType;

/**
 * <SPAN CLASS="strong">ENCRYPTION METHOD</SPAN>
 * <UL>
 * <LI>Description of the encryption algorithm applied, if any.
 * </UL>
 * <P>
 * XML Construct:
 * <P>
 * <PRE>
 * &lt;EncryptionMethod Algorithm="anyURI"&gt;
 * 	&lt;!-- URI is URI for triple-DES or RSA --&gt;
 * 	&lt;!-- &lt;KeySize&gt; can be added for varying key lengths --&gt;
 * 	&lt;!-- mixed content model --&gt;
 * &lt;/EncryptionMethod&gt;
 * <P>
 * </PRE>
 *
 */
public class EncryptionMethod extends ElementImpl {

	private static String	name = "EncryptionMethod";
	private static String	algorithmAttributeName = "Algorithm";
	private static String	prefix = Namespaces.XMLENC.getPrefix();
	private static String	uri = Namespaces.XMLENC.getUri();
	private static String[] ns = { prefix, uri };

	// attributes
	private AlgorithmType	type = null;

	/**
	 * Parses the DOM of the EncryptionMethod element. Note that the cursor
	 * supplied must be pointing to a child element of name
	 * "EncryptionMethod"
	 *
	 * @param c
	 *            DOMCursor to the <code>EncryptionMethod</code> element
	 *            (child element)
	 * @return An <code>EncryptionMethod</code> instance
	 */
	public static Element fromXml(DOMCursor c) {
		DOMCursor cc = ElementImpl.placeCursor(c, name, prefix, EncryptionMethod.uri, ns);
		String uri = cc.getAttribute(algorithmAttributeName);
		EncryptionMethod e = new EncryptionMethod();
		AlgorithmType type = AlgorithmType.getInstance(uri);
		if (type == null) {
			throw new UnsupportedOperationException("Algorithm " + uri + " is not supported");
		}
		e.setAlgorithmType(type);
		return e;
	}

	public void setAlgorithmType(AlgorithmType type) {
		this.type = type;
	}

	public AlgorithmType getAlgorithmType() {
		return type;
	}

	public void toXml(DOMWriteCursor wc) {
		wc = wc.addUnder(EncryptionMethod.uri,
						 EncryptionMethod.prefix,
						 EncryptionMethod.name);
		if (type != null)
			wc.setAttribute(algorithmAttributeName, type.getUri());
	}

}
