/*
 * Models the CanonicalizationMethod element of an XML signature, reading or writing its Algorithm
 * attribute plus an optional InclusiveNamespaces child. It canonicalizes a DOM element with
 * whatever canonicalizer the factory returns for the stored URI. The inclusive prefix list travels
 * from the XML into an exclusive canonicalizer and is written back only when non-empty.
 */
package com.fentelor.xmlsig.elements;

import com.fentelor.c14n.CanonicalizationException;
import com.fentelor.c14n.Canonicalizer;
import com.fentelor.c14n.CanonicalizerFactory;
import com.fentelor.c14n.ExclusiveCanonicalizer;
import com.fentelor.c14n.elements.InclusiveNamespacesElement;
import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.domutil.elements.ElementExtension;
import com.fentelor.domutil.elements.ElementImpl;
import com.fentelor.util.Debug;
import com.fentelor.util.Namespaces;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Implement the CanonicalizationMethod element of XML signatures.
 */
public class CanonicalizationMethod extends ElementImpl {
    protected static String name   = "CanonicalizationMethod";
    protected static String prefix = Namespaces.XMLSIG.getPrefix();
    protected static String uri    = Namespaces.XMLSIG.getUri();
    protected static String[] ns   = { prefix, uri };
    private static boolean DEBUG = false;

    private String algorithmUri;

    /**
     * Defaults to an empty list, so toXml writes no InclusiveNamespaces child and an exclusive
     * canonicalizer receives an empty prefix list.
     */
    private List inclusivePrefixList = Collections.EMPTY_LIST;

    protected static String ExclusiveCanonicalizationUri = Namespaces.EXCC14N.getUri();
    
    // Canonical XML canonicalization algorithm without comments.
    public static String CanonicalizationUri = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

    /**
     * Add this element as a subtree to the target document.
     * @param wc the attachment point
     */
    public void toXml(DOMWriteCursor wc) {
        wc = wc.addUnder(uri, prefix, name);
        wc.setAttribute("Algorithm", algorithmUri);
        if (!inclusivePrefixList.isEmpty()) new InclusiveNamespacesElement(inclusivePrefixList).toXml(wc);
    }

    /**
     * Create an object by reconstructing its state from the source element.
     * @param cursor an object with state suitable for use a the attachment point
     * @return the element instance
     */
    public static CanonicalizationMethod fromXml(DOMCursor cursor) {
        DOMCursor cc = placeCursor(cursor, name, prefix, uri, ns);

        String algorithmUri = cc.getAttribute("Algorithm");

        CanonicalizationMethod m = new CanonicalizationMethod(algorithmUri);
        // This InclusiveNamespacesElement instance serves only as a parser; a non-null result
        // replaces the empty default list.
        ElementExtension e = new InclusiveNamespacesElement(Collections.EMPTY_LIST).fromXml(cc);
        if (e != null) m.inclusivePrefixList = ((InclusiveNamespacesElement)e).toList();
        return m;
    }

    /**
     * Used by fromXml, which sets the prefix list afterwards if the element carries one.
     */
    private CanonicalizationMethod(String algorithmUri) {
        this.algorithmUri = algorithmUri;
    }

    protected CanonicalizationMethod(String algorithmUri, List inclusivePrefixList) {
        this.algorithmUri = algorithmUri;
        this.inclusivePrefixList = inclusivePrefixList;
    }

    protected CanonicalizationMethod() {
        // With no arguments the method is Canonical XML without comments.
        this.algorithmUri = this.CanonicalizationUri;
    }

    protected byte[] canonicalize(DOMCursor cursor) {
        try {
            Canonicalizer c = CanonicalizerFactory.getInstance(algorithmUri);
            // Only exclusive canonicalizers take the prefix list; for every other algorithm it is
            // ignored.
            if (c instanceof ExclusiveCanonicalizer) {
                ((ExclusiveCanonicalizer)c).setInclusivePrefixList(inclusivePrefixList);
            }
            return c.canonicalize(cursor.getElement());
        }
        catch (IOException e) {
            Debug.out(e.toString(), Debug.MEDIUM);
            // Both checked failures are logged at MEDIUM and rethrown as an unchecked
            // IllegalStateException with the cause kept, so callers handle no checked exception.
            throw new IllegalStateException("Canonicalization failed", e);
        }
        catch (CanonicalizationException e) {
            Debug.out(e.toString(), Debug.MEDIUM);
            throw new IllegalStateException("Canonicalization failed", e);
        }
    }

    public String toString() {
        return "[CanonicalizationMethod " + algorithmUri + "]";
    }
}
