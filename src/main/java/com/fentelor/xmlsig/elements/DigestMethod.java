package com.fentelor.xmlsig.elements;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.domutil.elements.ElementImpl;
import com.fentelor.util.Namespaces;

public abstract class DigestMethod extends ElementImpl {
    protected static String name   = "DigestMethod";
    protected static String prefix = Namespaces.XMLSIG.getPrefix();
    protected static String uri    = Namespaces.XMLSIG.getUri();
    protected static String[] ns   = { prefix, uri };
    private static boolean DEBUG = false;

    public static String algorithmUri;

    private String instanceAlgorithmUri;

    /**
     * Add this element as a subtree to the target document.
     * @param wc the attachment point
     */
    public void toXml(DOMWriteCursor wc) {
        wc = wc.addUnder(uri, prefix, name);
        wc.setAttribute("Algorithm",
                instanceAlgorithmUri != null ? instanceAlgorithmUri : algorithmUri);
    }

    /**
     * Create an object by reconstructing its state from the source element.
     * @param cursor an object with state suitable for use a the attachment point
     * @return the element instance
     */
    public static DigestMethod fromXml(DOMCursor cursor) {
        DOMCursor cc = placeCursor(cursor, name, prefix, uri, ns);      
        String algorithmUriString = cc.getAttribute("Algorithm");
        return DigestMethodFactory.createDigestMethod(algorithmUriString);
    }

    protected DigestMethod(String algorithmUri) {
        DigestMethod.algorithmUri = algorithmUri;
        this.instanceAlgorithmUri = algorithmUri;
    }

    protected DigestMethod() {
    }

    public abstract byte[] digest(byte [] data);        
}
