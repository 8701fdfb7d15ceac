package com.fentelor.digsig.elements;

import com.fentelor.definitions.DigSigDefinitions;
import com.fentelor.digsig.ops.XCanonicalize;
import com.fentelor.digsig.ops.XDigest;
import com.fentelor.digsig.ops.XTransform;
import com.fentelor.digsig.ops.Xw3cCanonicalizer;
import com.fentelor.digsig.util.DOMHelper;
import com.fentelor.digsig.util.Helper;
import com.fentelor.resource.DOMOperations;
import com.fentelor.resource.ResourceFactory;

import java.security.NoSuchAlgorithmException;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *  XML Signature SignedInfo element object
 *  
 *
 */
public class SignedInfo implements Element {
  private XCanonicalize c14nMethod;
  private Vector references;
  private String Id;

  private String signatureMethodURI;
  private XDigest xdigest = null;

  private static boolean DEBUG = false;
  
  SignedInfo() {
    references = new Vector<Object>();
    c14nMethod = new Xw3cCanonicalizer();
  } 

  private SignedInfo(Vector references, XCanonicalize c14nMethod) {
    this.references = references;
    this.c14nMethod = c14nMethod;
  }

  void setC14nMethod(XCanonicalize c14nMethod) {
    this.c14nMethod = c14nMethod;
  }

  public XCanonicalize getC14nMethod() {
    return c14nMethod;
  }

  void setSignatureMethodURI(String signatureMethodURI) {
    this.signatureMethodURI = signatureMethodURI;
  }

  /**
   * Generate a signed info object from the raw document, used in the
   * verification process.
   *
   * @param n a SingedInfo object (org.w3c.dom.Element), in the format in which it appears in the Signature DOM
   * @return A new SignedInfo object instantiated with the values found in the document.
   */
  
  static SignedInfo fromDOM(Node n) 
  {
    // Construct a list of references
    NodeList nl = Helper.findNodeList(n, DigSigDefinitions.TAG_REFERENCE);

    Vector references = new Vector<Object>();
    for (int i = 0; i < nl.getLength(); ++i) {
      Reference ref = Reference.fromDOM(nl.item(i));       
      references.addElement(ref);
    }
    
    // XXX hard coded for now
    XCanonicalize c14nMethod = new Xw3cCanonicalizer();

    SignedInfo si = new SignedInfo(references, c14nMethod);
    Node sm = Helper.findNode(n, DigSigDefinitions.TAG_SIGNATUREMETHOD);
    if (sm != null) si.setSignatureMethodURI(((org.w3c.dom.Element)sm).getAttribute(DigSigDefinitions.ATTR_ALGORITHM));
    return si;
  }

  public Document toDOM() {
    Document doc = ResourceFactory.getXMLResource().createDocument();
    DOMHelper ops = DOMHelper.getInstance();
    org.w3c.dom.Element e = ops.appendElem(doc, DigSigDefinitions.TAG_SIGNEDINFO);


    org.w3c.dom.Element canon = ops.appendElem(e, DigSigDefinitions.TAG_CANONICALIZATIONMETHOD);
    ops.appendAttr(canon, DigSigDefinitions.ATTR_ALGORITHM, c14nMethod.getNamespaceURI());

    org.w3c.dom.Element sigmeth = ops.createElem(doc, DigSigDefinitions.TAG_SIGNATUREMETHOD);
    sigmeth.setAttribute(DigSigDefinitions.ATTR_ALGORITHM, signatureMethodURI);
    e.appendChild(sigmeth);

    if (DEBUG) {
      Helper.dump("toDOM signedInfo before tfms", e);
    }
    
    // Apply transforms (to a copy of the target's DOM) and return as Document
    
    int size = references.size();
    
    for (int i = 0; i < size; ++i) {
      Reference ref = (Reference)references.elementAt(i);
      Node refNode = ref.applyXPath();
      Transforms tfms = ref.getTransforms();
      tfms.applyTransforms(refNode);
      org.w3c.dom.Element e2 = ref.toDOM().getDocumentElement();
      Node n = ResourceFactory.getXMLResource().cloneWithOwner(doc, e2, true);
      e.appendChild(n);      
    }
    return doc;            
  }

  public void setDigestAlgorithm(String uri) throws NoSuchAlgorithmException {
    xdigest = XDigest.getXDigest(uri);
  }

  /**
   *  Adds a reference to this SignedInto
   *
   *  @param id the id of the targeted reference
   *  @param transforms an array of XTransform(s)
   *  @throws NoSuchAlgorithmException if the digest algorithm has not been set
   *  @throws NoSuchElementException if the referced element is unknown
   */
  public Reference addReference(
                     String id,
                     XTransform[] transforms) 
    throws NoSuchAlgorithmException, NoSuchElementException {
    final String DIGEST_ALGORITHM_NOT_SET = "Digest algorithm has not been set";
    if (xdigest == null)
      throw new NoSuchAlgorithmException(DIGEST_ALGORITHM_NOT_SET);

    if (id.length() > 0) id = '#' + id;
    Reference ref = new Reference(id);
    
    Transforms tfms = new Transforms();
    ref.setTransforms(tfms);

    // append the given transforms

    if(transforms != null) {
      for(int i=0;i < transforms.length; i++) {
        XTransform transform = transforms[i];
        tfms.appendTransform(transform);
      }
    }

    tfms.appendTransform(c14nMethod);
    ref.setDigestMethod(xdigest);
    references.addElement(ref);
    return ref;
  }



  /**
   * Gets the canonical form, of the element in the SignedInfo
   *
   * @return the byte array canonical form of the SignedInfo
   */
  public byte[] getCanonicalForm(Node pos) {

    if (pos == null)
      return getCanonicalForm();

    // Canonicalize inside a copy of pos so that the namespaces
    // in scope where the signature goes are in scope
    Document tempDoc = ResourceFactory.getXMLResource().createDocument();
    Node tempNode = tempDoc.importNode(pos, false);
    tempDoc.appendChild(tempNode);
    DOMOperations.getInstance().transferInScopeNamespaces((org.w3c.dom.Element)tempNode, (org.w3c.dom.Element)pos);
    Document doc = toDOM();

    Node foo = tempDoc.importNode(doc.getDocumentElement(), true);

    tempNode.appendChild(foo);    
    
    return c14nMethod.getCanonicalForm(foo);                    
  }

    /**
     * Gets the canonical form, of the element in the SignedInfo
     *
     * @return the byte array canonical form of the SignedInfo
     */
    public byte[] getCanonicalForm() {
      Document doc = toDOM();
      return c14nMethod.getCanonicalForm(doc.getDocumentElement());                    
    }
}
