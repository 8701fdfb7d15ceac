package com.fentelor.digsig.ops;

import com.prinenex.xpath.XPathAPI;
import com.fentelor.definitions.DigSigDefinitions;
import com.fentelor.digsig.elements.KeyInfo;
import com.fentelor.digsig.elements.Reference;
import com.fentelor.digsig.elements.Signature;
import com.fentelor.digsig.elements.SignedInfo;
import com.fentelor.digsig.keys.XKeyInfo;
import com.fentelor.digsig.util.DOMHelper;
import com.fentelor.resource.ResourceFactory;

import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *
 *
 *  There are three input parameters:
 *
 *  1. We might be given a signature template (Document or Element).  In this case
 *     we use the "Signature" node as the root for any new elements which
 *     we create in the document.  Obviously any new Object elements in the
 *     template last (to any following non-Object elements), or be created
 *     outside the signature and referenced within the signature.
 *     In this case, but only this case, we have no desire to modify the
 *     original.  It may be better to implement 1 and 2 below as
 *     calls to a "template" class specialization.
 *  2. We might be given a random element.  We would add the signature as
 *     the last child of the given element (or immediately following
 *     if the given element is a signature).
 *  3. We might be given nothing, in which case we must construct the
 *     signature from scratch, unassociated with any document.
 *
 *
 *  !!!
 *  We SHOULD change this to allow access to signature internals!!
 */
/**
 *
 * Signs DOM documents.
 * <p>
 * This class has a number of possible use scenarios.
 * <ul>
 * <li>We might be given a signature template (DOM Document or DOM Element).  In this case<br>
 *     we use the "Signature" node as the root for any new elements which
 *     we create in the document.  Obviously any new Object elements in the
 *     template last (to any following non-Object elements), or be created
 *     outside the signature and referenced within the signature.
 *     In this case, but only this case, we have no desire to modify the
 *     original.  It may be better to implement 1 and 2 below as
 *     calls to a "template" class specialization.
 *  <li>We might be given a random element.  We would add the signature as
 *     the last child of the given element (or immediately following
 *     if the given element is a signature).
 *  <li> We might be given nothing, in which case we must construct the
 *     signature from scratch, unassociated with any document.
 * </ul>
 * @see com.fentelor.digsig.ops.DigVerifier
 */
public class DigSigner implements DigSigDefinitions {

    /* This library is fromDOM-specific, so class often break out DOM
       generic routines and settle for ops methods under this class. */
    private static DOMHelper ops = DOMHelper.getInstance();

    /**
     *  Set true to get debug messages
     */
    static final boolean DEBUG=false;

    public static final String [] COMPAT_NAMESPACE_URIs = new String[]{
    	"http://www.w3.org/TR/2000/WD-xmldsig-core-20000601/"
    };


    private Document doc;
    private Element element;

    private Signature signature;


    public DigSigner(Element element) {
        this.doc = element.getOwnerDocument();
        this.element=element;
        construct();
    }

    public DigSigner(org.w3c.dom.Document doc) {
        objects = new Vector();
        this.doc = doc;
        this.element=null;
        construct();
    }


    private void construct() {
        objects = new Vector();
        if(element!=null && Signature.canHandle(element))
            signature = Signature.fromDOM(element);
        else
            signature = new Signature();
    }

    public Element getElement() {
        return signature.toDOM().getDocumentElement();
    }

    public Element getSignedInfoElement() {
        return signature.getSignedInfo().toDOM().getDocumentElement();
    }


    public void sign() throws
        SignatureException,InvalidKeyException,
        NoSuchAlgorithmException,
        InvalidKeySpecException {
        Node where = null;

        Element scopeElement = element;
        if (scopeElement == null) {
            where = doc.getDocumentElement();
        } else if ("Signature".equals(ops.getLocalName(scopeElement))) {
            Node parent = scopeElement.getParentNode();
            if (parent == null)
                where = doc.getDocumentElement();
            else
                where = parent;
        } else {
            where = scopeElement;
        }

        /* Add objects to signature */
        signature.addObjects(objects);

        SignedInfo signedInfo = signature.getSignedInfo();
        byte canon[] = signedInfo.getCanonicalForm(where);

        XKeyInfo signingKey = signature.getSigningKey();
        if(signingKey==null) {
            throw new InvalidKeyException("No signing key set");
        }
       	byte bsig[] = signingKey.getKeyValue().signData(canon);
       	signature.setSignatureValue(bsig);

        /* Synchronize */
        Element e = getElement();
        Node n = ResourceFactory.getXMLResource().cloneWithOwner(doc,e,true);

        // STILLNEEDS:
        // now there is the question of where to put the new signature node
        // into the document.  We assume that any objects are already
        // in the tree.

        if (scopeElement == null) {
            // just append it
            doc.getDocumentElement().appendChild(n);
        } else if ("Signature".equals(ops.getLocalName(scopeElement))) {
            Node parent = scopeElement.getParentNode();
            if (parent == null) {
                doc.getDocumentElement().appendChild(n);
            } else {
                parent.removeChild(scopeElement);
                parent.appendChild(n);
            }
        } else {
            scopeElement.appendChild(n);
        }
    }

    public void setDigestAlgorithm(String uri)
            throws NoSuchAlgorithmException {
        SignedInfo si = signature.getSignedInfo();
        si.setDigestAlgorithm(uri);
    }


    public void setSigningKey(XKeyInfo xkinfo) {
        signature.setSigningKey(xkinfo);
    }

    public void setSigningKey(Element sigKey) {
        signature.setSigningKey(sigKey);
    }

    Node verifyingKey=null;

    private Vector objects;

    public void setVerifyingKey(Element verKey) {
        Element xpE = doc.createElementNS(null,"x");
        ops.setNamespace(xpE,"dsig","http://www.w3.org/2000/09/xmldsig#");
        Node n = XPathAPI.evaluateToNode(".//dsig:KeyValue",verKey,xpE);
        if(n==null)
            throw new IllegalArgumentException(verKey.toString());
        KeyInfo keyInfo = signature.getKeyInfo();
        keyInfo.setVerifyingKey(n);
    }


    // NOTE: we make certian assumptions that the location of an
    // element may be indicated by it's "Id" attribute.  We could be
    // more generic, using HREF and XPath expressions.


    private Reference addReferenceReturnRef(String uri) throws
        NoSuchAlgorithmException, NoSuchElementException {
        return addReferenceReturnRef(uri, null);
    }

    /**
     *  Meant to add an HREF to the signature, and retrieve it later when
     *  it's converted to XML.  This is not needed if you manually construct
     *  SignatureInfo.  The only use might be "inherit".
     */
    private Reference addReferenceReturnRef(String uri, XTransform [] tforms) throws
        NoSuchAlgorithmException, NoSuchElementException {
        /* !!! add way to get HREF targets from template */

        SignedInfo si = signature.getSignedInfo();
        Reference ref = si.addReference(uri,tforms);
        Element target = element;
        ref.setTarget(target);
        return ref;
    }



    public void addReference(URL uriLocation) throws NoSuchAlgorithmException {
        throw new NoSuchAlgorithmException("Not implemented");
    }

    public void addReference(String uri) throws
        NoSuchAlgorithmException,NoSuchElementException {
        addReference(uri,(XTransform [])null);
    }

    public void addReference(String uri, Element target)
        throws NoSuchAlgorithmException, NoSuchElementException {
        addReference(uri, null, target);
    }

    public void addReference(String uri, XTransform [] xform) throws
        NoSuchAlgorithmException, NoSuchElementException {
        SignedInfo si = signature.getSignedInfo();
        Reference ref = si.addReference(uri, xform);
        Element target = element!=null?element:doc.getDocumentElement();
        ref.setTarget(target);
    }

    public void addReference(String uri, XTransform [] xform, Element target)
        throws NoSuchAlgorithmException, NoSuchElementException {
        SignedInfo si = signature.getSignedInfo();
        Reference ref = si.addReference(uri, xform);
        ref.setTarget(target);
    }


    public void addSigTarget(Element e) throws IdRequiredException, NoSuchAlgorithmException {
        String id = e.getAttribute("Id");
        if(id == null || id.length() ==0 )
            throw new IdRequiredException("Id required for referencing elements for signature");

        objects.addElement(e);
        Reference ref = addReferenceReturnRef(id);
        ref.setTarget(e);
    }
}
