/*
 * Exclusive canonicalization transform. It inherits the inclusive transform's rules: node set in,
 * octet stream out, and null on failure. It swaps in an ExclusiveCanonicalizer instead. When the
 * transform's extension element is an InclusiveNamespacesElement, its prefix list is passed to the
 * canonicalizer before the subtree is serialized. createExtension provides that element, starting
 * with an empty list.
 */
package com.fentelor.xmlsig.elements.transforms;

import com.fentelor.c14n.CanonicalizationException;
import com.fentelor.c14n.ExclusiveCanonicalizer;
import com.fentelor.c14n.elements.InclusiveNamespacesElement;
import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.elements.ElementExtension;
import com.fentelor.util.Debug;
import com.fentelor.util.Namespaces;

import java.io.IOException;
import java.util.Collections;

/**
 *
 * XML/DSig Exclusive C14N Transform.
 */
public class ExclusiveC14nTransform
    extends CanonicalizationTransform
{
    /**
     * The algorithm URI to use for Exclusive C14N Transforms
     *
     */
    public static String algorithmUri = Namespaces.EXCC14N.getUri();

    /**
     * Constructor
     */
    public ExclusiveC14nTransform()
    {
        // This class's static algorithmUri hides the parent's field. The exclusive URI is passed
        // here, not the inclusive one.
        super(algorithmUri);
    }

    /**
     * Canonicalizes a DOMCursor nodeset into an octet stream
     *
     * @param nodeset DOMCursor to transform
     * @param parentDoc The parent document of the nodeset for use in Xpath
     *        transforms
     * @return byte [] representing the canonicalized XML nodeset, or null
     *         if canonicalization fails
     */
    public byte [] transformToOctetStream( DOMCursor nodeset,
                                           DOMCursor parentDoc )
    {
        try
        {
            ExclusiveCanonicalizer cizer = new ExclusiveCanonicalizer();
            // The extension comes from the base Transform. Any other extension type, or none,
            // leaves the canonicalizer with no inclusive prefixes.
            if ( (extension != null) &&
                 (extension instanceof InclusiveNamespacesElement) )
            {
                // The prefix list must be set before canonicalize runs, because it controls which
                // namespace declarations are emitted.
                cizer.setInclusivePrefixList(
                       ((InclusiveNamespacesElement) extension).toList());
            }

            // Only the element at the cursor and its subtree are serialized; parentDoc is not
            // used.
            return cizer.canonicalize( nodeset.getElement() );
        }
        catch ( CanonicalizationException e )
        {
            Debug.out( e.toString(), Debug.MEDIUM );
        }
        catch ( IOException ioe )
        {
            Debug.out( ioe.toString(), Debug.MEDIUM );
        }

        // Reached only after a logged failure, as in the parent class.
        return null;
    }

    /**
     * Creates an instance of an XML Signature extension element.
     *
     */
    public ElementExtension createExtension()
    {
        // Create the InclusiveNamespaces extension
        return new InclusiveNamespacesElement( Collections.EMPTY_LIST );
    }

    public String toString()
    {
        return "[ExclusiveC14nTransform]";
    }
}
