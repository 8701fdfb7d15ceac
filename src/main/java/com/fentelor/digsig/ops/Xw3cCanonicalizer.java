/*
 * Produces the canonical XML byte form of a DOM node, with comments excluded. The canonicalizer is
 * chosen by the recommendation's namespace URI. The earlier draft URIs and the minimal URI are
 * listed as compatible identifiers for this algorithm.
 */
package com.fentelor.digsig.ops;

import com.fentelor.c14n.CanonicalizationException;
import com.fentelor.c14n.Canonicalizer;
import com.fentelor.c14n.CanonicalizerFactory;

import java.io.IOException;

import org.w3c.dom.Node;

public class Xw3cCanonicalizer extends XCanonicalize {
    public static final String NAME = "CanonicalXML";		// named w/o http://
    public static final String NAMESPACE_URI =
        "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
    public static final String[] COMPAT_NAMESPACE_URIs =
        new String[]{
            "http://www.w3.org/TR/2000/WD-xml-c14n-20001011",
            "http://www.w3.org/TR/2000/WD-xml-c14n-20001026",
            "http://www.w3.org/TR/2000/WD-xml-c14n-20000907",
            "http://www.w3.org/TR/2000/WD-xml-c14n-20000613",
            "http://www.w3.org/2000/09/xmldsig#minimal"
        };

    /** get the common name of this algorithm
	 *
	 */
    public String getName() {
        return NAME;
    }

    /** get the URI of this algorithm instance
	 *
	 */
    public String getNamespaceURI() {
        return NAMESPACE_URI;
    }

    /** get other possibly compatible URI
	 *
	 */
    public String[] getCompatibleNamespaceURIs() {
        return COMPAT_NAMESPACE_URIs;
    }

	
    public byte[] getCanonicalForm(Node node) {
        try {
            Canonicalizer c=CanonicalizerFactory.getInstance(NAMESPACE_URI);
            // Comments are switched off before canonicalize runs, so any comment nodes under the
            // input do not reach the output bytes.
            c.includeComments(false);
            return c.canonicalize(node);
        } catch (IOException e) {
            // Both checked failures are rethrown as IllegalStateException with the cause kept, so
            // callers of getCanonicalForm need no throws clause.
            throw new IllegalStateException("Canonicalization failed", e);
        } catch (CanonicalizationException e) {
            throw new IllegalStateException("Canonicalization failed", e);
        }
    }

}
