/*
 * Reads the XML signatures in a DOM document and checks them. The first constructor finds every
 * Signature element in the dsig namespace and parses each into a SigData, while the second takes
 * one given node. Each SigData's SigInfo holds one SigRef per Reference, and callers then address
 * signatures by their index in that list. verifySignature canonicalizes the SignedInfo element and
 * checks the decoded SignatureValue against a key. verifySignatureReferences recomputes each
 * reference digest over a copy of the document, and verifySignatureAndReferences runs both checks.
 * The inner classes read the outer doc field, so it is set before any of them is built.
 */
package com.fentelor.digsig.ops;

import com.prinenex.xpath.XPathAPI;
import com.fentelor.definitions.DigSigDefinitions;
import com.fentelor.digsig.encode.EncodingHelper;
import com.fentelor.digsig.keys.XKeyInfo;
import com.fentelor.resource.DOMOperations;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.resource.XMLResource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

//==============================================================================
// CLASS:       DigVerifier
//------------------------------------------------------------------------------
/**
 *  A <code>DigVerifier</code> object is created on a DOM document
 *  signature. This class exposes a collection of methods to verify:
 *  <ul>
 *  <li> The signature
 *  <li> The signature references (used for identifying the signed documents)
 *  </ul>
 *  Note that this class is only for <EM> internal </EM> signatures (ie: the
 *  one that are located in the DOM document).
 */
public class DigVerifier implements DigSigDefinitions {

    /* This lib is not particularly DOM-centric, but we still want
       deferral, so we'll make use of the ops instance. */
    DOMOperations ops = DOMOperations.getInstance();


    ////////////////////////////////////////////////////////////////////////
    // Debug Constants
    ////////////////////////////////////////////////////////////////////////

    //================================================================================
    /**
     *  set to "true" to dump signature references digest data
     */
    static final boolean DEBUG_SIGNED_DATA_DUMP = false;

    //================================================================================
    /**
     *  set to "true" to print middle computed results
     */
    static final boolean DEBUG = false;


    /**
     * Namespace bound to the dsig prefix in the XPath queries below, which write the same string
     * literally rather than reading this field.
     */
    public static final String NAMESPACE_URI = "http://www.w3.org/2000/09/xmldsig#";

    /**
     * Earlier draft namespace offered alongside NAMESPACE_URI.
     */
    public static final String [] COMPAT_NAMESPACE_URIs = new String[]{
    	"http://www.w3.org/TR/2000/WD-xmldsig-core-20000601/"
    };



    //==============================================================================
    // CLASS:       DigVerifier.SigRef
    //------------------------------------------------------------------------------
    /** This class hold the expected digest information for a signature reference
     */
    class SigRef {
        /**
         * The Reference element this object was parsed from; verifyDigest reads its URI attribute.
         */
        Element reference;
        /**
         * Expected digest, decoded from the DigestValue text; it stays null if the Reference has
         * no DigestValue child.
         */
        byte digest[];
        XDigest xdigest;
        /**
         * Canonicalization taken from the Transforms list. If several are listed, the last one
         * read is kept; if none, verifyDigest falls back to inclusive C14N.
         */
        XCanonicalize xcanon;
        /**
         * Non-canonicalizing transforms in document order, or null when there are none;
         * verifyDigest applies them before canonicalizing.
         */
        List transforms;

        /**
         * Scans only the direct element children and ignores unknown tags. It throws
         * InvalidAlgorithmException when a Transform names an algorithm that is neither a
         * canonicalization nor a transform.
         */
        SigRef(Element sigref) throws NoSuchAlgorithmException,
                                      InvalidAlgorithmException {
            reference=sigref;
            NodeList nl = reference.getChildNodes();
            Element digestEl=null;
            for(int i=0;i<nl.getLength();i++) {
                Node scan = nl.item(i);
                if(scan.getNodeType()!=Node.ELEMENT_NODE) continue;
                String tag=ops.getLocalName(scan);
                if(tag.equals("Transforms")) {
                    // A throwaway element in the verifier's document carries the dsig prefix
                    // mapping as the XPath namespace context, so Transform elements are matched by
                    // namespace rather than by their prefix in the source.
                    Element xpE = doc.createElementNS(null,"x");
                    ops.setNamespace(xpE,"dsig","http://www.w3.org/2000/09/xmldsig#");
                    // The descendant search finds Transform elements at any depth below
                    // Transforms.
                    NodeList nl2 = (NodeList)XPathAPI.evaluate(".//dsig:Transform",scan,xpE);
                    for(int n=0;n<nl2.getLength();n++) {
                        Element tform = (Element)nl2.item(n);
                        String salg = tform.getAttribute("Algorithm");
                        XAlgorithm alg = XAlgorithm.getXAlgorithm(salg);
                        if(alg instanceof XCanonicalize) {
                            if(null!=xcanon) {
                                // error
                            }
                            xcanon=(XCanonicalize)alg;
                        } else if(alg instanceof XTransform) {
                            XTransform transform = (XTransform)alg;
                            transform.bindElement(tform);
                            if(transforms==null) transforms = new ArrayList();
                            transforms.add(transform);
                        } else {
                            throw new InvalidAlgorithmException("Not canonicalize or transform: "+salg);
                        }
                    }
                } else if(tag.equals("DigestMethod")) {
                    String attr = ((Element)scan).getAttribute("Algorithm");
                    // A null result here surfaces later as the "Digest algorithm not specified"
                    // error in verifyDigest, not at parse time.
                    xdigest = XDigest.getXDigest(attr);
                } else if(tag.equals("DigestValue")) {
                    digestEl = ((Element)scan);
                }
            }
            if(digestEl!=null) {
                // Only the first child is read as the encoded text, so the value must be a single
                // Text node directly inside DigestValue; any other first child fails the cast.
                Text txt = (Text)digestEl.getFirstChild();
                digest = EncodingHelper.decode(txt.getNodeValue(),1);
            }
        }

        /**
         * Recomputes this reference's digest and compares it with the stored one. It locates the
         * target by its URI in a copy of the document, runs the transforms in order,
         * canonicalizes, digests, then compares bytes.
         */
        boolean verifyDigest() throws IdRequiredException, NoSuchAlgorithmException {
            if(xcanon==null) {
                /* Fall back to inclusive canonicalization */
                xcanon = XCanonicalize.getXCanonicalize("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
                // A null lookup means even the fallback algorithm is unavailable, so the reference
                // cannot be checked.
                if(xcanon==null)
                    throw new NoSuchAlgorithmException("Canonicalize algorithm not specified");
            }
            if(xdigest==null)
                throw new NoSuchAlgorithmException("Digest algorithm not specified");

            String id=reference.getAttribute("URI");
            if(id == null)
                throw new IdRequiredException("URI attribute required for referencing elements for signature");

            // Works on a deep copy imported into a fresh document, so transforms act on copied
            // nodes rather than on doc's own nodes.
            Document workDoc = ResourceFactory.getXMLResource().createDocument();
            Node workElem = workDoc.importNode(doc.getDocumentElement(),true);
            workDoc.appendChild(workElem);
            Node refNode;
            try {
                // The URI is evaluated as an XPointer against the copy's root; any failure is
                // rethrown as IdRequiredException carrying the original message.
                refNode = XPathTransform.evalXPointer(workDoc.getDocumentElement(),id);
            } catch(Exception e) {
                throw new IdRequiredException(e.getMessage());
            }

            if(transforms!=null) {
                // Each transform receives the previous one's output, so list order changes the
                // result.
                for(int i=0;i<transforms.size();i++) {
                    XTransform transform = (XTransform)transforms.get(i);
                    refNode = transform.transform(refNode);
                }
            }



            byte canon[] = xcanon.getCanonicalForm(refNode);
            byte chkdigest[] = xdigest.getDigest(canon);

            // True only when the recomputed bytes equal the decoded DigestValue bytes.
            return EncodingHelper.equalBlobs(chkdigest,digest);
        }

    }


    //==============================================================================
    // CLASS:       DigVerifier.SigInfo
    //------------------------------------------------------------------------------
    /** This class hold the expected signature information (for a signature
     * reference).
     */
    class SigInfo {
        Element signedInfo;
        String sigmethod;
        /**
         * Raw CanonicalizationMethod URI. canAlgorithm holds what it resolved to, and
         * verifySignature replaces a null there with inclusive C14N.
         */
        String canmethod;
        XCanonicalize canAlgorithm=null;
        /**
         * SigRef objects in the document order of the Reference elements; getReference indexes
         * follow that order.
         */
        Vector references = new Vector();

        /**
         * Parsing a SigInfo also parses every Reference, so an unsupported transform in any
         * Reference makes the whole signature fail to load with InvalidAlgorithmException.
         */
        SigInfo(Element sigInfo) throws NoSuchAlgorithmException,
                                        InvalidAlgorithmException {
            signedInfo=sigInfo;
            NodeList nl = sigInfo.getChildNodes();
            for(int i=0;i<nl.getLength();i++) {
                Node scan = nl.item(i);
                if(scan.getNodeType()!=Node.ELEMENT_NODE) continue;
                String tag=ops.getLocalName(scan);
                if(tag.equals("Reference")) {
                    references.addElement(new SigRef((Element)scan));
                } else if(tag.equals("SignatureMethod")) {
                    sigmethod = ((Element)scan).getAttribute("Algorithm");
                } else if(tag.equals("CanonicalizationMethod")) {
                    canmethod = ((Element)scan).getAttribute("Algorithm");
                    canAlgorithm = XCanonicalize.getXCanonicalize(canmethod);
                }
            }
        }

        int getReferenceCount() {
            return references.size();
        }
        SigRef getReference(int idx) {
            return (SigRef)references.elementAt(idx);
        }
    }

    //==============================================================================
    // CLASS:       SigData
    //------------------------------------------------------------------------------
    /** This class holds the signature data in a preprocessed form (for
    *  verification).
    */
    class SigData {
        /**
         * Set by verifySignature: verified marks that a check ran and passed holds its outcome.
         * Reference checks leave both untouched.
         */
        boolean verified=false, passed=false;
        Element signature;
        SigInfo signedInfo;
        Element object;
        byte sigValue[];
        XKeyInfo xkinfo;
        /**
         * Reads only direct element children. When a tag repeats, the last one read is kept, for
         * example only the last Object child.
         */
        SigData(Element sig) throws NoSuchAlgorithmException, InvalidAlgorithmException {
            signature=sig;
            NodeList nl = sig.getChildNodes();
            for(int i=0;i<nl.getLength();i++) {
                Node scan = nl.item(i);
                if(scan.getNodeType()!=Node.ELEMENT_NODE) continue;
                String tag=ops.getLocalName(scan);
                if(tag.equals("SignedInfo")) {
                    signedInfo = new SigInfo((Element)scan);
                } else
                if(tag.equals("SignatureValue")) {
                    Element sigVEl=(Element)scan;
                    Text txt = (Text)sigVEl.getFirstChild();
                    // Same single-Text-node requirement as DigestValue.
                    sigValue = EncodingHelper.decode(txt.getNodeValue(),1);
                } else
                if(tag.equals(XKeyInfo.TAG_KEYINFO)) {
                    // Key info embedded in the signature; the index-only verify methods use it as
                    // the verifying key.
                    xkinfo = new XKeyInfo((Element)scan);
                } else
                if(tag.equals("Object")) {
                    object = (Element)scan;
                }
            }
        }
    }


    /* Local data */
    private Vector signatures = new Vector();
    private Document doc;



    /**
     *  Each document is premised on a document, each signature
     *  refers to elements which are directly in this document.
     */
    public DigVerifier(Document doc) throws NoSuchAlgorithmException, InvalidAlgorithmException {
        this.doc=doc;
        // The prefix mapping lets the XPath match Signature elements in the dsig namespace at any
        // depth, nested ones included; their document order fixes the indexes used by every other
        // method.
        Element xpE = doc.createElementNS(null,"x");
        ops.setNamespace(xpE,"dsig","http://www.w3.org/2000/09/xmldsig#");
        NodeList nl = (NodeList)XPathAPI.evaluate(".//dsig:Signature",doc,xpE);
        for(int i=0;i<nl.getLength();i++) {
            signatures.addElement(new SigData((Element)nl.item(i)));
        }
    }

    /**
     * Wraps one caller-chosen node as signature 0. The node must be an Element, and reference
     * digests are computed over a copy of doc, so doc should contain the referenced content.
     */
    public DigVerifier(Document doc, Node n) throws NoSuchAlgorithmException, InvalidAlgorithmException {
        this.doc=doc;
        signatures.addElement(new SigData((Element)n));
    }

    public int getNumberOfSignatures() {
        return signatures.size();
    }
    //=========================================================================
    // METHOD: verifySignature
    //-------------------------------------------------------------------------
    /**
     *  This method verifies a signature.
     */
    public boolean verifySignature(int idx,XKeyInfo xki) throws IdRequiredException, NoSuchAlgorithmException,
            InvalidKeyException,SignatureException,
            InvalidKeySpecException {
        // An index outside the list raises ArrayIndexOutOfBoundsException from the Vector.
        SigData dt = (SigData)signatures.elementAt(idx);

        if(xki==null)
        	throw new InvalidKeyException("NULL Key");

        // The fallback is stored in the SigInfo, so later calls reuse it.
        if(dt.signedInfo.canAlgorithm ==null) {
            /* Fall back to inclusive canonicalization */
            dt.signedInfo.canAlgorithm = XCanonicalize.getXCanonicalize("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
        }
        if(dt.signedInfo.canAlgorithm ==null) {
            throw new NoSuchAlgorithmException("Canonicalize algorithm not specified");
        }
		// Only the SignedInfo element is canonicalized and checked; the references it lists are
		// not digested here.
		byte canon[] = dt.signedInfo.canAlgorithm.getCanonicalForm(dt.signedInfo.signedInfo);
		// A mismatch is recorded and returned as false instead of being thrown.
		if(!xki.getKeyValue().verifySignature(canon,dt.sigValue)) {
		    dt.passed=false;
		    dt.verified=true;
			return dt.passed;
		}
		dt.passed=true;
		dt.verified=true;
		return dt.passed;
    }

    public boolean verifySignature(int idx) throws IdRequiredException, NoSuchAlgorithmException,
            InvalidKeyException,SignatureException,
            InvalidKeySpecException {
        SigData dt = (SigData)signatures.elementAt(idx);
        // Uses the KeyInfo embedded in the signature; if there is none, xkinfo is null and the
        // call fails with "NULL Key".
        return verifySignature(idx,dt.xkinfo);
    }


    public boolean verifySignatureAndReferences(int idx,XKeyInfo xki) throws IdRequiredException,
           NoSuchAlgorithmException, InvalidKeyException, SignatureException,
            InvalidKeySpecException {
        // The && short-circuits, so references are digested only after the signature value checks
        // out.
        return verifySignature(idx,xki) && verifySignatureReferences(idx);
    }
    //=========================================================================
    // METHOD: verifySignatureAndReferences
    //-------------------------------------------------------------------------
    /**
     *  This method verifies a signature and its associated references.
     *
     *  @return <true> if both the signature and the references was verified.
     */
    public boolean verifySignatureAndReferences(int i) throws IdRequiredException,
           NoSuchAlgorithmException, InvalidKeyException, SignatureException,
            InvalidKeySpecException {
        SigData dt = (SigData)signatures.elementAt(i);
        return verifySignatureAndReferences(i,dt.xkinfo);
    }



    //=========================================================================
    // METHOD: verifySignatureReferences
    //-------------------------------------------------------------------------
    /** This method verifies the signature references by checking computed digest
     *  against the declared digests.
     *
     *  @return <true> if all the references are correct (does not check the
     *          signature value itself)
     */
    public boolean verifySignatureReferences(int i) throws IdRequiredException, NoSuchAlgorithmException {
        SigData dt = (SigData)signatures.elementAt(i);
        // Stops at the first reference that does not match; a SignedInfo with no Reference
        // elements yields true.
        for(int i2=0;i2<dt.signedInfo.getReferenceCount();i2++) {
            if(!dt.signedInfo.getReference(i2).verifyDigest()) return false;
        }
        return true;
    }

    public Element getSignatureElement(int idx) {
        SigData dt = (SigData)signatures.elementAt(idx);
        return dt.signature;
    }

    public XKeyInfo getKeyInfo(int idx) {
        SigData dt = (SigData)signatures.elementAt(idx);
        return dt.xkinfo;
    }


    /**
     * Writes the reference node, the raw and encoded canonical bytes, and the digest to a file
     * named after label. I/O errors are printed and swallowed.
     */
    static void dump(String label, Node refNode, byte [] canon,byte [] digest) {
        try {
            XMLResource xml = ResourceFactory.getXMLResource();
            FileOutputStream fos = new FileOutputStream("/tmp/digsig."+label);
            PrintStream out = new PrintStream(fos,true);
            out.println("---- "+label);
            xml.publish(refNode,out,XMLResource.FORMAT_PRETTY_XML);
            out.println("-- canon raw");
            out.println(new String(canon));
            out.println("-- canon");
            out.println(EncodingHelper.encode(canon,1));
            out.println("-- digest");
            out.println(EncodingHelper.encode(digest,1));
            fos.close();
        } catch(IOException e) { e.printStackTrace(System.err); }
    }
}
