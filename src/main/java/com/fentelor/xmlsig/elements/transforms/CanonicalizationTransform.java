/*
 * Implements the inclusive canonicalization transform. It takes a node set and serializes it to
 * canonical bytes with a NormalCanonicalizer. Raw byte input and node-set output are both refused
 * through throwBadState. Canonicalization failures are logged and turned into a null result
 * instead of an exception, so callers must check for null. ExclusiveC14nTransform extends this
 * class and replaces only the canonicalizer it uses.
 */
package com.fentelor.xmlsig.elements.transforms;

import com.fentelor.c14n.CanonicalizationException;
import com.fentelor.c14n.NormalCanonicalizer;
import com.fentelor.domutil.DOMCursor;
import com.fentelor.util.Debug;
import com.fentelor.xmlsig.elements.CanonicalizationMethod;
import com.fentelor.xmlsig.elements.Transform;

import java.io.IOException;

/**
 *
 * XML/DSig Canonicalization Transform.
 * This essentially supports the Canonical XML Inclusive transform.
 */
public class CanonicalizationTransform
    extends Transform
{
    /**
     * The algorithm URI for this transform
     *
     */
    public static String algorithmUri = CanonicalizationMethod.CanonicalizationUri;

    /**
     * Constructor
     */
    public CanonicalizationTransform()
    {
        // Uses the URI published by CanonicalizationMethod, so the canonicalization method and
        // this transform share one identifier.
        super( algorithmUri );
    }

    /**
     * Constructor
     *
     * @param algorithmUri The algorith URI to use for this transform
     */
    public CanonicalizationTransform( String algorithmUri )
    {
        super( algorithmUri );
    }

    public boolean transformsToOctetStream()
    {
        return true;
    }

    /**
     * Returning false marks this transform as needing a node set. The byte[] overload below always
     * rejects its input.
     */
    public boolean consumesRawOctetStream()
    {
        return false;
    }

    /**
     * Canonicalizing a raw octet stream is not supported.
     *
     * @param nodeset byte [] to canonicalize
     * @return never returns normally
     * @throws UnsupportedOperationException as this transform is meant to consume
     *         DOM nodes, not raw octet stream
     */
    public byte [] transformToOctetStream( byte [] nodeset )
    {
        throwBadState( this, nodeset ); // Throws UnsupporedOperationException
        return null;
    }

    /**
     * Canocalizes a DOMCursors DOM nodeset into byte [] values
     *
     * @param nodeset DOMCursor of the node set to canonicalize into byte []
     * @param parentDoc The parent document of the nodeset to use for Xpath
     *        transforms
     * @return byte [] the byte [] of the node set after it is canonicalized,
     *         or null if canonicalization fails
     */
    public byte [] transformToOctetStream( DOMCursor nodeset,
                                           DOMCursor parentDoc )
    {
        try
        {
            // A new canonicalizer is built on each call, so no state carries over between
            // transforms.
            NormalCanonicalizer cizer = new NormalCanonicalizer();
            // Only the element at the cursor's position is canonicalized, together with its
            // subtree; parentDoc is not consulted.
            return cizer.canonicalize( nodeset.getElement() );
        }
        catch ( CanonicalizationException e )
        {
            // Both failure kinds are logged at MEDIUM and then dropped, so the method falls
            // through to return null.
            Debug.out( e.toString(), Debug.MEDIUM );
        }
        catch ( IOException ioe )
        {
            Debug.out( ioe.toString(), Debug.MEDIUM );
        }
        
        // This line is reached only after one of the exceptions above.
        return null;
    }


    /**
     * Transforming a raw octet stream to a nodeset is not supported
     * unless a subclass overrides this method.
     *
     * @param nodeset byte [] to transform
     * @return DOMCursor of the nodeset after it is transforms
     * @throws UnsupportedOperationException Throws unless subclassed to override
     */
    public DOMCursor transformToNodeSet( byte [] nodeset )
    {
        // Byte input is refused because consumesRawOctetStream reports false.
        throwBadState( this, nodeset );
        return null;
    }

    /**
     * Transforms a DOMCursor to another DOMCursor
     *
     * @param nodeset DOMCursor containing the nodeset to transform
     * @param parentDoc The parent document of the nodeset to use for Xpath
     *        transforms
     * @return The nodeset as DOMCursor after it has been transformed
     * @throws UnsupportedOperationException Throws unless overriden
     */
    public DOMCursor transformToNodeSet( DOMCursor nodeset,
                                         DOMCursor parentDoc )
    {
        // Node-set output is refused because this transform always ends in an octet stream.
        throwBadState( this, nodeset );
        return null;
    }


    public String toString()
    {
        return "[CanonicalizationTransform]";
    }
}
