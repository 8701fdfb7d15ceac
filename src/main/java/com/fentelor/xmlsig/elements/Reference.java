package com.fentelor.xmlsig.elements;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.domutil.elements.ElementImpl;
import com.fentelor.util.Namespaces;
import com.fentelor.xmlsig.elements.transforms.CanonicalizationTransform;
import com.fentelor.xpath.XPath;

import java.util.Arrays;

/**
 * Wrapper for the <Reference> element type: a URI, its Transforms, the
 * DigestMethod and the DigestValue of the referenced data.
 */
public class Reference extends ElementImpl {

    /** Name of XML element */
    protected static String name = "Reference";

    /** XML prefix for this element type. */
    protected static String prefix = Namespaces.XMLSIG.getPrefix();

    /** Uri for this element type. */
    protected static String uri = Namespaces.XMLSIG.getUri();

    /** Used to pass around namespace information for this element. */
    protected static String[] ns = {prefix, uri};

    /** The URI attribute */
    private String referenceUri = "";

    private Transforms transforms = new Transforms();
    private DigestMethod digestMethod = new Sha1DigestMethod();
    private DigestValue digestValue = new DigestValue();

    /** The referenced element when signing in a document */
    private DOMCursor target = null;

    /** The referenced Object when signing an enveloping signature */
    private ObjectElement object = null;

    /** The Reference element this was read from */
    private DOMCursor cursor = null;

    public Reference() {}

    public void addTransform(Transform t) {
        transforms.addTransform(t);
    }

    public void setUri(String referenceUri) {
        this.referenceUri = referenceUri;
    }

    public void setTarget(DOMCursor target) {
        this.target = target;
    }

    public void setTarget(ObjectElement object) {
        this.object = object;
    }

    ObjectElement getObject() {
        return object;
    }

    /**
     * Digests the target (or the Object standing alone) through the transforms.
     */
    void calculateDigest() {
        DOMCursor c = (object != null) ? object.toXml() : target;
        digestValue.set(digestMethod.digest(transforms.transform(c)));
    }

    /**
     * Resolves the URI in the document the Reference was read from:
     * "" is the whole document, otherwise an XPointer or #id.
     *
     * @return the cursor at the referenced element, or null if none
     */
    DOMCursor getTargetCursor() {
        if (target != null || cursor == null) {
            return target;
        }
        XPath xpath = "".equals(referenceUri) ? XPath.DOCUMENT_ROOT : cursor.getXPathInContext(referenceUri);
        DOMCursor c = new DOMCursor(cursor.getDocument());
        return c.moveToXPath(xpath) ? c : null;
    }

    /**
     * @return true if the referenced data still has the recorded digest.
     */
    boolean verify() {
        DOMCursor c = getTargetCursor();
        if (c == null) {
            return false;
        }
        return Arrays.equals(digestMethod.digest(transforms.transform(c)), digestValue.getBytes());
    }

    public void toXml(DOMWriteCursor wc) {
        wc = wc.addUnder(uri, prefix, name);
        wc.setAttribute("URI", referenceUri);
        transforms.toXml(wc);
        digestMethod.toXml(wc);
        digestValue.toXml(wc);
    }

    static Reference fromXml(DOMCursor cursor) {
        DOMCursor cc = placeCursor(cursor, name, prefix, uri, ns);
        Reference r = new Reference();
        r.cursor = cc;
        String s = cc.getAttribute("URI");
        if (s != null) {
            r.referenceUri = s;
        }
        if (Transforms.isAnElementIn(cc)) {
            r.transforms = Transforms.fromXml(cc);
        }
        else {
            r.transforms.addTransform(new CanonicalizationTransform());
        }
        r.digestMethod = DigestMethod.fromXml(cc);
        r.digestValue = DigestValue.fromXml(cc);
        return r;
    }

    public String toString() {
        return "[Reference URI=" + referenceUri + transforms + digestMethod + digestValue + "]";
    }
}
