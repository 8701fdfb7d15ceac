/*
 * Wraps Base64 decoding as an XML Signature transform. It takes either raw bytes or the text of a
 * node set and always yields an octet stream. The two node-set outputs are rejected through
 * throwBadState. The no-argument constructor registers the class's own algorithmUri, and the other
 * constructor lets a caller pick a different URI.
 */
package com.fentelor.xmlsig.elements.transforms;

import com.fentelor.datatypes.Base64;
import com.fentelor.domutil.DOMCursor;
import com.fentelor.xmlsig.elements.Transform;

/**
 *
 * XML Signature Base64 Transform.
 *
 */
public class Base64Transform
    extends Transform
{
    /**
     * The algorithm URI for Base64Transform's
     *
     */
    public static String algorithmUri = "http://www.w3.org/2000/09/xmldsig#base64";

    /**
     * Constructor
     */
    public Base64Transform()
    {
        super(algorithmUri);
    }

    /**
     * Constructor
     *
     * @param algorithmUri The algorithm URI to use for this Transform
     */
    public Base64Transform( String algorithmUri )
    {
        super(algorithmUri);
    }


    /**
     * Together with consumesRawOctetStream, this reports that the transform turns raw bytes into
     * bytes. That is the one input/output pairing that its byte[] overload of
     * transformToOctetStream implements.
     */
    public boolean transformsToOctetStream()
    {
        return true;
    }

    public boolean consumesRawOctetStream()
    {
        return true;
    }

    /**
     * Base 64 decodes a byte [] to xform to an octet stream
     *
     * @param nodeset byte [] to decode
     * @return byte [] of the base 64 decoded byte []
     */
    public byte [] transformToOctetStream( byte [] nodeset )
    {
        // The bytes become a String through the platform default charset before decoding. Base64
        // text is ASCII, so the characters match on any ASCII-compatible default.
        return com.fentelor.datatypes.Base64.decode(new String(nodeset));
    }


    /**
     * Base 64 decodes the text of a node set to a byte []
     *
     * @param nodeset DOMCursor of the node set to transform to octet stream
     * @param parentDoc The parent document of the nodeset to use for Xpath
     *        transforms
     * @return byte [] the base 64 decoded text of the node set
     */
    public byte [] transformToOctetStream( DOMCursor nodeset,
                                           DOMCursor parentDoc )
    {
        // Only the cursor's text is decoded and parentDoc is ignored, so element markup in the
        // node set never reaches the decoder.
        return com.fentelor.datatypes.Base64.decode( nodeset.getText() );
    }
    
    /**
     * Transforming a node set to a node set is not supported by this
     * transform.
     * 
     * @param nodeset DOMCursor of the node set
     * @param parentDoc The parent document of the nodeset
     * @return never returns normally
     * @throws UnsupportedOperationException always
     */
    public DOMCursor transformToNodeSet( DOMCursor nodeset,
                                         DOMCursor parentDoc )
    {
        // throwBadState is documented to throw UnsupportedOperationException. The return only
        // satisfies the compiler.
        throwBadState( this, nodeset );// throws UnsupportedOperationException
        return null;
    }
       

    /**
     * Transforming a raw octet stream to a nodeset is not supported by
     * this transform.
     *
     * @param nodeset byte [] to transform to nodeset
     * @return never returns normally
     * @throws UnsupportedOperationException always
     */

    public DOMCursor transformToNodeSet( byte [] nodeset )
    {
        throwBadState( this, nodeset ); // throws UnsupportedOperationException
        return null;
    }

    public String toString()
    {
        return "[Base64Transform]";
    }
}
