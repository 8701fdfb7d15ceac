/*
 * XPath transform entry point that accepts only node sets and produces only node sets. Every
 * byte-based overload refuses its input through throwBadState. The node-set overload evaluates no
 * expression and returns its input as it stands, so applying this transform leaves the selection
 * unchanged.
 */
package com.fentelor.xmlsig.elements.transforms;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.xmlsig.elements.Transform;

/**
 *
 * XML Signature XPath Transform.
 *
 */
public class XPathTransform
    extends Transform
{
    private static boolean DEBUG = false;

    /**
     * The XPath transform algorithm URI
     *
     */
    public static String algorithmUri = "http://www.w3.org/TR/1999/REC-xpath-19991116";

    /**
     * Constructor
     */
    public XPathTransform()
    {
        super( algorithmUri );
    }


    /**
     * Reports node-set output, the only direction implemented below.
     */
    public boolean transformsToOctetStream()
    {
        return false;
    }

    /**
     * Reports that raw bytes are not accepted, matching the refusing byte[] overload.
     */
    public boolean consumesRawOctetStream()
    {
        return false;
    }

    /**
     * Transforming a DOMCursor nodeset into a byte [] raw octet stream
     * is not supported.
     *
     * @param nodeset DOMCursor of the XML nodeset to transform to raw octet stream
     * @param parentDoc The parent document of the nodeset to use for Xpath
     *        transforms
     * @return The byte [] representing the raw octet stream of the nodeset
     * @throws UnsupportedOperationException The XPath Transform never transforms
     *         to octet streams
     */
    public byte [] transformToOctetStream( DOMCursor nodeset,
                                           DOMCursor parentDoc )
    {
        // Refused because this transform never produces bytes.
        throwBadState( this, nodeset );
        return null;
    }

    /**
     * Transforming a raw byte[] octet stream to a byte [] octet stream
     * is not supported.
     *
     * @param nodeset byte [] to transform
     * @return byte [] of transformed nodes after transforms is computed
     * @throws UnsupportedOperationException The XPath Transform never transforms
     *         to octet streams, and never consumes raw octet streams
     */
    public byte [] transformToOctetStream( byte [] nodeset )
    {
        // Refused because this transform neither takes nor yields bytes.
        throwBadState( this, nodeset );
        return null;
    }

    /**
     * Method transform must never consume a raw octet stream, it only
     * consumes a DOMCursor nodeset
     *
     * @param nodeset byte [] containing raw octet stream to transform
     * @return DOMCursor of the nodeset to transform
     * @throws UnsupportedOperationException The XPath Transform never transforms
     *         to octet streams, and never consumes raw octet streams
     */
    public DOMCursor transformToNodeSet( byte [] nodeset )
    {
        // Refused because this transform cannot take raw bytes.
        throwBadState( this, nodeset );
        return null;
    }

    /**
     * Returns the DOMCursor nodeset unchanged
     *
     * @param nodeset The DOMCursor of the nodeset to be transformed
     * @param parentDoc The parent root document DOMCursor of the nodeset
     * @return The given nodeset
     */
    public DOMCursor transformToNodeSet( DOMCursor nodeset,
                                         DOMCursor parentDoc )
    {
        // No XPath is evaluated and parentDoc is ignored, so every node in the input stays
        // selected.
        return nodeset;
    }

    public String toString()
    {
        return "[XPathTransform]";
    }
}
