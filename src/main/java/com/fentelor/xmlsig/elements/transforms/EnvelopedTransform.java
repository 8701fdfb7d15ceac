/*
 * Implements the enveloped-signature transform, which only maps a node set to a node set. Every
 * byte-based entry point refuses its input through throwBadState. The node-set method starts at
 * the here location supplied by the base class and walks up toward the given node set. It deletes
 * the first Signature element it meets from the DOM, then returns the same cursor it was given.
 */
package com.fentelor.xmlsig.elements.transforms;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.xmlsig.elements.Signature;
import com.fentelor.xmlsig.elements.Transform;

/**
 *
 * XML Signature Enveloped Signature Transform.
 *
 */
public class EnvelopedTransform
    extends Transform
{
    private static boolean DEBUG = false;

    /**
     * The algorith URI for this transform
     *
     */
    public static String algorithmUri = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";

    /**
     * Constructor
     */
    public EnvelopedTransform()
    {
        super( algorithmUri );
    }


    /**
     * Reports node-set output, matching the only overload below that does real work.
     */
    public boolean transformsToOctetStream()
    {
        return false;
    }

    /**
     * Reports that raw bytes cannot be consumed, so byte[] input is rejected.
     */
    public boolean consumesRawOctetStream()
    {
        return false;
    }

    /**
     * Transforming a DOMCursor into a byte [] octet stream is not supported.
     *
     * @param nodeset The DOMCursor to transform to a byte[]
     * @param parentDoc the root parent document to the nodeset cursor for use
     *        in Xpath transforms
     * @return byte [] raw octet stream of nodeset after it is transformed
     * @throws UnsupportedOperationException Throws always, unless a subclass
     *         overrides this behavior
     */
    public byte [] transformToOctetStream( DOMCursor nodeset,
                                           DOMCursor parentDoc )
    {
        // Producing bytes is not this transform's job, so the call is refused.
        throwBadState( this, nodeset );
        return null;
    }

    /**
     * Transforming a raw byte[] octet stream to a byte [] octet stream
     * is not supported.
     *
     * @param nodeset byte [] to transform
     * @return byte [] of transformed nodes after transforms is computed
     * @throws UnsupportedOperationException Throws always, unless a subclass
     *         overrides this behavior
     */
    public byte [] transformToOctetStream( byte [] nodeset )
    {
        // Refused because this transform neither takes nor yields bytes.
        throwBadState( this, nodeset );
        return null;
    }

    /**
     * Transforming a raw octet stream to a nodeset is not supported
     * unless a subclass overrides this method.
     *
     * @param nodeset byte [] raw octet stream to transform
     * @return DOMCursor of the transformed nodeset
     * @throws UnsupportedOperationException Throws unless subclassed to override
     */
    public DOMCursor transformToNodeSet( byte [] nodeset )
    {
        // Refused because this transform cannot take raw bytes.
        throwBadState( this, nodeset );
        return null;
    }

    /**
     * Transforms a nodeset by stripping out the enveloping Signature element
     * from the document
     *
     * @param nodeset DOMCursor of nodeset to be transformed
     * @param parentDoc The parent root document of the nodeset to be transformed
     * @return DOMCursor of the nodeset with the Signature element stripped out
     */
    public DOMCursor transformToNodeSet( DOMCursor nodeset,
                                         DOMCursor parentDoc )
    {
        // start at top/hereLocation
        DOMCursor here = getHereLocation( nodeset, parentDoc );

        // walk up from the here location looking for a Signature element
        DOMCursor n = here;
        // The walk stops at the node set's own position or at the top of the tree. A Signature
        // that is the node set itself, or lies above it, is therefore never removed. For example,
        // with the here location at SignedInfo inside Signature inside the root, the first step
        // moves to Signature and the second step removes it.
        while( n != null && (!n.equals(nodeset)) )
        {
            // found a signature element, delete it
            if( n.atElement( Signature.uri, "Signature" ) )
            {
                DOMWriteCursor wc =
                    new DOMWriteCursor( n.getElement() );
                // The removal happens in the tree that n points into. The returned cursor is the
                // caller's own nodeset, so the caller sees the change through it.
                wc.remove();
                // Clearing n ends the loop after the first Signature found, so at most one element
                // is removed per call.
                n = null;
            }
            else
            if( !n.moveToParent() )
            {
                // The top was reached without finding a Signature, so the node set comes back
                // untouched.
                n = null;
            }
        }// end: while
        // The caller's cursor is returned, not a copy.
        return nodeset;
    }

    public String toString()
    {
        return "[EnvelopedTransform]";
    }
}
