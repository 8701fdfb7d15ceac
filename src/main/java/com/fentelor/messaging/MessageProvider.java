package com.fentelor.messaging;

import com.fentelor.xpath.XPath;

import org.w3c.dom.Document;
import org.xmltrustcenter.verifier.AllPermissiveTrustVerifier;
import org.xmltrustcenter.verifier.TrustVerifier;

/**
 * Rules of a message exchange, asked by the transport for each request:
 * where the request is signed, where the response signature sits, the
 * schemas to validate against, the default trust verifier and the
 * transport check. The defaults sign nothing, verify nothing, validate
 * nothing and trust every signer; subclasses override what they need.
 */
public class MessageProvider {

    /** The document element. */
    public static final XPath ROOT_ELEMENT_XPATH = new XPath("/*");

    /** The last child of the document element. */
    public static final XPath LAST_CHILD_XPATH = new XPath("/*/*[last()]");

    private static final TrustVerifier defaultTrustVerifier = new AllPermissiveTrustVerifier();

    /**
     * Checks that the transport may carry the request; throws if not.
     */
    public void checkTransport( XmlTransport transport, XmlRequest request )
        throws XmlMessageException, InsecureTransportException {
    }

    /**
     * The trust verifier used when the transport has none set.
     */
    public TrustVerifier getDefaultTrustVerifier() {
        return defaultTrustVerifier;
    }

    /**
     * Where the request signature goes, or <code>null</code> for an unsigned request.
     */
    public XPath getRequestSignatureLocation( Document request ) {
        return null;
    }

    /**
     * Whether the request signature goes before the node of
     * {@link #getRequestSignatureLocation} rather than under it.
     */
    public boolean getRequestSignatureInsertBefore( Document request ) {
        return false;
    }

    /**
     * Where the response signature sits, or <code>null</code> if the response
     * is not verified.
     */
    public XPath getResponseSignatureLocation( Document response ) {
        return null;
    }

    /**
     * The schemas requests and responses are validated against, or <code>null</code>.
     */
    public Document[] getSchemaDocuments() throws XmlMessageException {
        return null;
    }

    /**
     * Builds the XML form of a request that does not build it itself.
     */
    public Document getXML( XmlRequest request ) throws XmlMessageException {
        throw new XmlMessageException("unsupported request: " + request.getClass().getName());
    }

    /**
     * Builds the response of a request that does not build it itself.
     */
    public XmlResponse makeResponse( XmlRequest request, Document response )
        throws XmlMessageException {
        throw new XmlMessageException("unsupported request: " + request.getClass().getName(), response);
    }
}
