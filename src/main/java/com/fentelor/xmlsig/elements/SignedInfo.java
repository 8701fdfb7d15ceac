package com.fentelor.xmlsig.elements;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.domutil.elements.ElementImpl;
import com.fentelor.util.Namespaces;
import com.fentelor.xpath.XPath;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Wrapper for the <SignedInfo> element type: the CanonicalizationMethod,
 * the SignatureMethod and the References.  Its canonical form is what
 * the signing key signs.
 */
public class SignedInfo extends ElementImpl {

    /** Name of XML element */
    protected static String name = "SignedInfo";

    /** XML prefix for this element type. */
    protected static String prefix = Namespaces.XMLSIG.getPrefix();

    /** Uri for this element type. */
    protected static String uri = Namespaces.XMLSIG.getUri();

    /** Used to pass around namespace information for this element. */
    protected static String[] ns = {prefix, uri};

    private CanonicalizationMethod c14nMethod = new CanonicalizationMethod();
    private String signatureMethod = null;
    private Vector references = new Vector();

    /** The SignedInfo element this was read from */
    private DOMCursor cursor = null;

    public void useExclusiveCanonicalizer(List list) {
        c14nMethod = new CanonicalizationMethod(CanonicalizationMethod.ExclusiveCanonicalizationUri, list);
    }

    void setSignatureMethod(String signatureMethod) {
        this.signatureMethod = signatureMethod;
    }

    String getSignatureMethod() {
        return signatureMethod;
    }

    public void addReference(Reference r) {
        references.add(r);
    }

    public Vector getReferences() {
        return references;
    }

    public void calculateReferences() {
        Enumeration e = references.elements();
        while (e.hasMoreElements()) {
            ((Reference)e.nextElement()).calculateDigest();
        }
    }

    /**
     * Canonical form of this SignedInfo standing alone.
     */
    public byte[] canonicalize() {
        return canonicalize(new DOMWriteCursor());
    }

    /**
     * Writes this SignedInfo under ctx and returns its canonical form there.
     */
    public byte[] canonicalize(DOMWriteCursor ctx) {
        toXml(ctx);
        return c14nMethod.canonicalize(placeCursor(ctx, name, prefix, uri, ns));
    }

    /**
     * Canonical form of the SignedInfo already in the signature at sig.
     */
    public byte[] canonicalizeExisting(DOMCursor sig) {
        return c14nMethod.canonicalize(placeCursor(sig, name, prefix, uri, ns));
    }

    public boolean verifyReferences() {
        Enumeration e = references.elements();
        while (e.hasMoreElements()) {
            if (!((Reference)e.nextElement()).verify()) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true if the element selected by xpath (from the top of the
     * document) is, or lies within, a referenced element.
     */
    public boolean isReferenced(XPath xpath) {
        DOMCursor c = new DOMCursor(cursor.getDocument());
        if (!c.moveToXPath(xpath)) {
            return false;
        }
        Enumeration e = references.elements();
        while (e.hasMoreElements()) {
            DOMCursor t = ((Reference)e.nextElement()).getTargetCursor();
            if (t != null && t.contains(c)) {
                return true;
            }
        }
        return false;
    }

    public Element[] getReferencedElements() {
        Vector v = new Vector();
        Enumeration e = references.elements();
        while (e.hasMoreElements()) {
            DOMCursor t = ((Reference)e.nextElement()).getTargetCursor();
            if (t != null) {
                v.add(t.getElement());
            }
        }
        Element[] elements = new Element[v.size()];
        v.copyInto(elements);
        return elements;
    }

    public void toXml(DOMWriteCursor wc) {
        wc = wc.addUnder(uri, prefix, name);
        c14nMethod.toXml(wc);
        DOMWriteCursor sm = wc.addUnder(uri, prefix, "SignatureMethod");
        sm.setAttribute("Algorithm", signatureMethod);
        Enumeration e = references.elements();
        while (e.hasMoreElements()) {
            ((Reference)e.nextElement()).toXml(wc);
        }
    }

    static SignedInfo fromXml(DOMCursor cursor) {
        DOMCursor cc = placeCursor(cursor, name, prefix, uri, ns);
        SignedInfo si = new SignedInfo();
        si.cursor = cc;
        si.c14nMethod = CanonicalizationMethod.fromXml(cc);
        DOMCursor c = cc.cloneCursor();
        if (c.moveToChild(uri, "SignatureMethod")) {
            si.signatureMethod = c.getAttribute("Algorithm");
        }
        c = cc.cloneCursor();
        for (boolean more = c.moveToChild(uri, Reference.name);
             more;
             more = c.moveToSibling(uri, Reference.name)) {
            si.references.add(Reference.fromXml(c));
        }
        return si;
    }

    public String toString() {
        String s = "[SignedInfo " + c14nMethod + " SignatureMethod=" + signatureMethod;
        Enumeration e = references.elements();
        while (e.hasMoreElements()) {
            s += e.nextElement();
        }
        return s + "]";
    }
}
