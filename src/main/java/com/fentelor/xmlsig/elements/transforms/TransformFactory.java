/*
 * Maps an algorithm URI to a new Transform instance by comparing the URI with each supported
 * class's public algorithmUri field. Every call returns a fresh object, and an unmatched URI
 * raises UnsupportedOperationException.
 */
package com.fentelor.xmlsig.elements.transforms;

import com.fentelor.xmlsig.elements.Transform;

/**
 *
 * XML/DSIG Transform Factory.
 */
public class TransformFactory
{
    /**
     * Creates a Transform based on the URI algorithm type
     *
     * @param algorithmUri The algorithm type to create for the given URI
     * @return The Transform instance
     * @throws UnsupportedOperationException if the algorithmUri is unknown
     *         to this factory
     */
    public static Transform createTransform( String algorithmUri )
    {
        // The comparisons read the static fields at call time, so reassigning one of those public
        // fields changes which URI matches. A null URI throws NullPointerException here.
        if( algorithmUri.equals( CanonicalizationTransform.algorithmUri ) )
        {
            return new CanonicalizationTransform();
        }
        else
        if( algorithmUri.equals( EnvelopedTransform.algorithmUri ) )
        {
            return new EnvelopedTransform();
        }
        else
        if( algorithmUri.equals( ExclusiveC14nTransform.algorithmUri ) )
        {
            return new ExclusiveC14nTransform();
        }
        else
        if( algorithmUri.equals( Base64Transform.algorithmUri ) )
        {
            return new Base64Transform();
        }
        else
        {
            // Any URI not listed above lands here, including XPathTransform's, which this factory
            // never creates.
            throw new UnsupportedOperationException( algorithmUri+" has no " +
                                "associated transform" );
        }
    }
}
