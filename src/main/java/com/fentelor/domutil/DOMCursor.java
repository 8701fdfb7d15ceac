package com.fentelor.domutil;

import com.prinenex.xpath.XPathAPI;
import com.fentelor.datatypes.QName;
import com.fentelor.resource.DOMOperations;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.resource.XMLResource;
import com.fentelor.xpath.XPath;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
    DOMCursor provides high-level "move cursor" operations showing a
    conceptual Document as a tree of element nodes.  Iteration over
    the nodes, in particular, is intended to be efficient enough for
    smallish document sets such as expected in the domain of XML
    Signature.
    <p>
    NOTE: this class is not internally safe for concurrent access by
    multiple threads.  You must provide a level of concurrent-access
    control for a DOMCursor, in addition to whatever level you provide
    for its encapsulated Documents.
*/
public class DOMCursor {
    /**
        DOMOperations object for all members of this class.
    */
    static final DOMOperations ops = new DOMOperations();
    static final XMLResource xml = ResourceFactory.getXMLResource();
    private static final DOMCursor[] NO_DOM_CURSORS = new DOMCursor[ 0 ];

    /**
        Document this cursor walks.
    */
    Document document;
    /**
        Current element in document, null if the document is empty.
    */
    Element element;

    /**
        Create a cursor on a Document.  Current is at the top if any
        element exists.
    */
    public DOMCursor( Document document ) {
        initDocument(document);
    }

    private void initDocument(Document document) {
        Element element = document.getDocumentElement();

        this.element = element;
        this.document = document;
    }

    /**
        Create a cursor on an element.  This allows subtree-local
        cursoring.  An element without a parent is imported into a
        new document first.
    */
    public DOMCursor( Element element ) {
        initElement(element);
    }

    private void initElement(Element element) {
        if (element.getParentNode() == null) {
            Document df = xml.createDocument();
            element = (Element) df.importNode(element,true);
            df.appendChild(element);
        }
        this.element = element;
        this.document = element.getOwnerDocument();
    }

    /**
        Create a cursor on a document or element.
        @param documentOrElement either an @link org.w3c.dom.Document
          or @link org.w3c.dom.Element to create this cursor on
        @exception IllegalArgumentException  if the Node passed is neither
          a Document nor an Element.
    */

    public DOMCursor( Node documentOrElement ) throws IllegalArgumentException {
        short type = documentOrElement.getNodeType();

        if (type == Node.DOCUMENT_NODE) {
            initDocument((Document) documentOrElement);
        } else if (type == Node.ELEMENT_NODE) {
            initElement((Element) documentOrElement);
        } else {
            throw new IllegalArgumentException("not a document or element");
        }
    }

    /**
        Constructs a DOMCursor pointing to element.
        NOTE: this constructor assumes the Document and Element
        belong together and does not check this fact.
    */

    DOMCursor( Document document, Element element ) {
        this.document = document;
        this.element = element;
    }

    /**
        Return a new cursor at the same location.
    */
    public final DOMCursor cloneCursor() {
        return new DOMCursor( document, element );
    }

    /**
        True if the document has no element.
    */
    public final boolean isDocumentEmpty() {
        return element == null;
    }

    /**
        Move in from the current element one level of element,
        1-based, counting from the first child forward,
        negative values counting from the last child backward.
        0 stays at the current element.
        @param number number of which child, 1-based, negative
          indicating fixed from last
    */
    public final boolean moveToChild( int number ) {
        if (element == null) return false;
        Element current = null;
        if (number > 0) {
            for (current = ops.firstElementChild(element);
                    current != null && number > 1;
                    current = ops.nextElementSibling(current), --number) {
                /*empty*/
            }
        } else if (number < 0) {
            for (current = ops.lastElementChild(element);
                    current != null && number < -1;
                    current = ops.previousElementSibling(current), ++number) {
                /*empty*/
            }
        } else {
            return true;
        }
        if (current != null) {
            this.element = current;
            return true;
        }
        return false;
    }

    /**
        Move in from the current element to the first child matching
        namespace URI and local name. Looks only at
        immediate children.
    */
    public final boolean moveToChild( String namespaceURI, String localName ) {
        if (element == null) return false;
        Element current;
        for (current = ops.firstElementChild(element);
                current != null;
                current = ops.nextElementSibling(current)) {
            if (ops.matchName(current,namespaceURI,localName)) {
                this.element = current;
                return true;
            }
        }
        return false;
    }

    /**
        Move laterally from the current element by the given number
        of siblings, positive counting following forward,
        negative preceding backward.  0 stays at the current element.
    */
    public final boolean moveToSibling( int number ) {
        if (element == null) return false;
        Element current = element;
        if (number > 0) {
            for (current = element;
                    current != null && 0 < number;
                    current = ops.nextElementSibling(current), --number) {
                /*empty*/
            }
        } else if (number < 0) {
            for (current = element;
                    current != null && 0 > number;
                    current = ops.previousElementSibling(current), ++number) {
                /*empty*/
            }
        } else {
            return true;
        }
        if (current != null) {
            this.element = current;
            return true;
        }
        return false;
    }

    /**
        Move laterally from the current element to the next following
        sibling matching the namespace URI and local name.
        The current element itself is not tested.
    */
    public final boolean moveToSibling( String namespaceURI, String localName ) {
        if (element == null) return false;
        for (Element current = ops.nextElementSibling(element);
                current != null;
                current = ops.nextElementSibling(current)) {
            if (ops.matchName(current,namespaceURI,localName)) {
                this.element = current;
                return true;
            }
        }
        return false;
    }

    /**
        Move down from the current element to the first descendant
        matching name, searching depth-first in document order.
    */
    public final boolean moveToDescendant( String namespaceURI, String localName, boolean onCurrent ) {

        if (element == null) return false;
        if (onCurrent)
            if (ops.matchName(element,namespaceURI,localName)) return true;
        return moveToDescendant(element,namespaceURI,localName);
    }

    private boolean moveToDescendant(Element parent, String namespaceURI, String localName) {

        Element current;
        for (current = ops.firstElementChild(parent);
                current != null;
                current = ops.nextElementSibling(current)) {
            if (ops.matchName(current,namespaceURI,localName)) {
                this.element = current;
                return true;
            }
            if (moveToDescendant(current,namespaceURI,localName)) {
                return true;
            }
        }
        return false;
    }

    /**
        Move from the current element to its parent up the tree.
    */
    public final boolean moveToParent() {
        if (element != null) {
            Node p = element.getParentNode();
            if (p.getNodeType() == Node.ELEMENT_NODE) {
                this.element = (Element) p;
                return true;
            }
        }
        return false;
    }

    /**
        Moves the current element to the top/root of the document.
    */
    public final boolean moveToTop() {
        element = document.getDocumentElement();
        return element != null;
    }

    /**
        If already at the top, return TRUE, otherwise return FALSE.
        @returns TRUE if already at the top, FALSE if not.
    */
    public final boolean atTop() {
        return element != null && element == document.getDocumentElement();
    }

    /**
        Move cursor to XPath expression.
        @param xpath the required expression
        @see com.prinenex.xpath.XPathAPI#evaluateToNode(com.fentelor.xpath.XPath,org.w3c.dom.Node)
    */
    public final boolean moveToXPath( XPath xpath ) throws IllegalArgumentException {
        if (element == null) return false;
        Element e;
        String str = xpath.getXPath();

        if ("/".equals(str)||"/*".equals(str)) {
            return moveToTop();
        }

        if ("/*/*[last()]".equals(str)) {
            Element saved = element;
            if (moveToTop() && moveToChild(-1)) return true;
            element = saved;
            return false;
        }

        str = xpath.toID();
        if (str != null) {
            e = ops.findID( document, str, xpath.getIDDiscriminator() );
            if (e != null) {
                element = e;
                return true;
            }
            return false;
        }

        try {
            Node n = XPathAPI.evaluateToNode(xpath,element);
            if (n == null) return false;
            // the cursor only moves to element nodes
            if(n.getNodeType() != Node.ELEMENT_NODE) {
              return false;
            }
            element = (Element)n;
        } catch (ClassCastException ex) {
            return false;
        }

        return true;
    }

    /**
        Evaluate xpath expression relative to the current node
        @param xpath the path to evaluate
        @return String value of result
    */
    public final String evalToString( XPath xpath ) {
        return XPathAPI.evaluateToString(xpath,element);
    }

    /**
        Evaluate xpath expression relative to the current node
        @param xpath the path to evaluate
        @return boolean value of result
    */
    public final boolean evalToBoolean( XPath xpath ) {
        return XPathAPI.evaluateToBoolean(xpath,element);
    }

    /**
        Evaluate xpath expression relative to the current node
        @param xpath the path to evaluate
        @return double value of result
    */
    public final double evalToDouble( XPath xpath ) {
        return XPathAPI.evaluateToDouble(xpath,element);
    }

    /**
        Evaluate xpath expression relative to the current node
        @param xpath the path to evaluate
        @return Element list, empty if the evaluation returns null
        @throws IllegalArgumentException if evaluation does not return a
          nodeset or the result does not exclusively contain element nodes
    */
    public final DOMCursor[] evalToElements( XPath xpath ) {
        Object o = XPathAPI.evaluate(xpath,element);

        if (o == null) {
            return NO_DOM_CURSORS;
        }
        if (!(o instanceof Set)) {
            throw new IllegalArgumentException("XPath does not evaluate to a NodeSet: " + xpath.getXPath() + " got class: " + o.getClass());
        }

        Set nodeSet = (Set)o;

        DOMCursor[] rc = new DOMCursor[ nodeSet.size() ];
        Iterator nodes = nodeSet.iterator();
        Node n;
        for (int i=0; i<rc.length; i++) {
            n = (Node) nodes.next();
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                throw new IllegalArgumentException("XPath evaluates to a non-element node: " + xpath.getXPath() + " got node type: " + n.getNodeType());
            }
            rc[ i ] = new DOMCursor( (Element) n );
        }

        return rc;
    }

    /**
        Get a String-valued attribute within the null namespace.
        @param attributeName the unqualified/local name of the null namespace attribute
        @exception IllegalStateException if called on an empty document
    */
    public final String getAttribute( String attributeName ) throws IllegalStateException {
        if (element == null) throwDocEmpty();

        Attr a = ops.getAttributeNodeNS(element,null,attributeName);
        return a != null ? a.getValue() : null;
    }

    /**
        Get a String-valued attribute within the given namespace.
        @param namespaceURI namespace of the attribute
        @param attributeName the unqualified/local name of the attribute
        @exception IllegalStateException if called on an empty document
    */
    public final String getAttribute( String namespaceURI, String attributeName ) throws IllegalStateException {
        if (element == null) throwDocEmpty();

        Attr a = ops.getAttributeNodeNS(element,namespaceURI,attributeName);
        return a != null ? a.getValue() : null;
    }

    /**
        Get a fragment uri-valued attribute within the null namespace.
        @param attributeName the unqualified/local name of the null namespace attribute
        @exception IllegalStateException if called on an empty document
    */
    public final XPath getXPathAttribute( String attributeName ) throws IllegalStateException {
        return getXPathAttribute(null,attributeName);
    }

    /**
        Get a fragment uri-valued attribute within the given namespace.
        @param namespaceURI the namespace that the attribute is in.
        @param attributeName the unqualified/local name of the attribute
        @exception IllegalStateException if called on an empty document
    */
    public final XPath getXPathAttribute( String namespaceURI, String attributeName ) throws IllegalStateException {
        String uri = getAttribute(namespaceURI,attributeName);
        if (uri == null) return null;
        return getXPathInContext( uri );
    }

    /**
        Create an expression that evaluates from the document to this
        current node, using an absolute path (starting with
        <code>/</code>).
        @throws IllegalStateException if called on an empty document
    */
    public final XPath createXPath() throws IllegalStateException {
        if (element == null) throwDocEmpty();
        return createXPath((Node)null);
    }

    /**
        Create an expression that evaluates from relativeTo node
        to this current node.
        @throws IllegalStateException if called on an empty document
        @throws IllegalArgumentException if relativeTo is not in the same Document
    */
    public final XPath createXPath( DOMCursor relativeTo) throws IllegalArgumentException, IllegalStateException {
        if (element == null) throwDocEmpty();
        if (document != relativeTo.document) throw new IllegalArgumentException("relativeTo must be for the same document");
        return createXPath(relativeTo.element);
    }

    /**
         Test whether the current node matches namespaceURI/localName.
          @param namespaceURI test uri
          @param localName test name
          @return true if we are at such a node
    */
    public final boolean matchName( String namespaceURI, String localName ) {
        return atElement( namespaceURI, localName );
    }

    /**
         Get the current's element namespace URI.
         @return the namespace URI of this node
    */
    public final String getNamespaceURI() throws IllegalStateException {
        if (element == null) throwDocEmpty();
        return ops.getNamespaceURI(element);
    }

    /**
         Get the current's local name.
         @return the local name of this node
    */
    public final String getLocalName() throws IllegalStateException {
        if (element == null) throwDocEmpty();

        return ops.getLocalName(element);
    }

    /**
        Return text of current element, empty if it has none.
        @exception IllegalStateException if called on an empty document
    */
    public final String getText() throws IllegalStateException {
        if (element == null) throwDocEmpty();
        String text = ops.stringValueOfNode(element);
        return text == null ? "" : text;
    }

    /**
        Return xpath built on text of current element.
        @exception IllegalStateException if called on an empty document
    */
    public final XPath getXPathText() throws IllegalStateException  {
        return getXPathInContext(getText());
    }

    /**
        Create an XPath using the current node's namespaces to interpret the
        xpathText.  Text starting with '#' is read as an XPointer.
        @throws IllegalStateException if called on an empty document
    */
    public XPath getXPathInContext( String xpathText ) {
        if (element == null) throwDocEmpty();

        Map nsMap = ops.getInScopeNamespaces(element);
        xpathText = xpathText.trim(); // defensive
        if (xpathText.length()>1&&xpathText.charAt(0)=='#') {
            return XPath.fromXPointer(xpathText,nsMap);
        }

        return new XPath( xpathText, nsMap );
    }

    /**
        Create an QName using the current node environment to interpret the
        relative qnameText.
        @throws IllegalStateException if called on an empty document
    */
    public QName getQNameInContext( String qnameText ) {
        if (element == null) throwDocEmpty();
        return new QName(qnameText.trim(),ops.getInScopeNamespaces(element));
    }

    /**
        Get namespace mapping in current node's scope.
        @throws IllegalStateException if called on an empty document
    */
    public Map getNamespaces() {
        if (element == null) throwDocEmpty();
        return ops.getInScopeNamespaces(element);
    }

    /**
        Return the document operated on.
    */
    public final Document getDocument() {
        return document;
    }

    /**
        Return the element we're currently at.
    */
    public final Element getElement() {
        return element;
    }

    final void throwDocEmpty() throws IllegalStateException {
        throw new IllegalStateException("document is empty");
    }

    /************ Stuff for Cursor/XPath manipulation. ************/

    /**
        Build the path to the current element; absolute if rel is null,
        otherwise relative to rel.
    */
    private XPath createXPath( Node rel /*may be null*/ ) {
        Map nsMap = new HashMap();
        StringBuffer sb = new StringBuffer();

        if ( rel != null ) { // relative
            // special cases
            if ( rel == element ) {
                sb.append( '.' );
            } else {
                for (; !( rel == element || isAncestor( rel ,element)); rel = rel.getParentNode() ) {
                    sb.append("../");
                }
            }
        } else { // absolute
            sb.append('/');
            rel = document;
        }
        Node cur;
        Element e;
        String localName;
        String nsPrefix;
        String nsURI;

        // step down from rel towards element, one child per step
        for( ; rel != element; rel = cur ) {
            for( cur = element; cur.getParentNode() != rel; cur = cur.getParentNode() );
            e = (Element)cur;

            localName = ops.getLocalName (e);
            nsPrefix = null;
            nsURI = ops.getNamespaceURI( e );

            if (nsURI != null) {
                nsPrefix = ops.getPrefix( e );
                if (nsPrefix != null) {
                    Object o = nsMap.get(nsPrefix);
                    if (o != null) {
                        if (!o.equals(nsURI)) {
                            nsPrefix = null;
                        }
                    }
                }
                inner:if (nsPrefix == null) {
                    Iterator i = nsMap.entrySet().iterator();
                    Map.Entry en;
                    for (; i.hasNext();) {
                        en = (Map.Entry) i.next();
                        if (nsURI.equals(en.getValue())) {
                            nsPrefix = (String)en.getKey();
                            break inner;
                        }
                    }
                }
                if (nsPrefix == null) {
                    for (int xx=0; ;xx++) {
                        nsPrefix = "ns" + xx;
                        if ( nsMap.get( nsPrefix) == null) break;
                    }
                }

                sb.append( nsPrefix );
                sb.append( ':' );
                nsMap.put(nsPrefix,nsURI);
            }

            sb.append( localName );
            int count = 1;
            for( Element en = ops.previousElementSibling(e); en != null; en = ops.previousElementSibling(en) ) {
                if ( ops.matchName(en, nsURI, localName ) ) count++;
            }
            if ( count > 1 ) {
                sb.append( '[' );
                sb.append( count );
                sb.append( ']' );
            } else {
                sb.append( "[1]" );
            }
            sb.append('/');
        }

        int slen = sb.length() - 1;
        if ( slen >= 0 && sb.charAt( slen ) == '/' ) sb.setLength( slen );

        return new XPath( sb.toString(), nsMap );
    }

    private boolean isAncestor( Node parent, Node cn ) {
        do {
            if ( cn == null ) return false;
            cn = cn.getParentNode();
        } while ( cn != parent );
        return true;
    }

    /**
        Test whether the current element matches the name, without moving.
    */
    public boolean atElement(String uri, String localName) {
        if (element == null) return false;
        return ops.matchName(element,uri,localName);
    }

    /**
        True if other is at or below the current element.
        @param other the cursor to test for containment
        @return true if other is in our subtree
    */
    public boolean contains(DOMCursor other) {
        if (document != other.document) return false;
        if (element == null || other.element == null) return false;
        if (element==other.element) return true;
        return isAncestor(element,other.element);
    }

    public boolean equals( Object o ) {
        if (o == null) return false;
        DOMCursor other;
        try {
            other = (DOMCursor) o;
        } catch (ClassCastException e) {
            return false;
        }
        return document == other.document && element == other.element;
    }

    public int hashCode() {
        return System.identityHashCode(document) * 31 + System.identityHashCode(element);
    }

    /**
        Prettyprintable XML.
        @exception IllegalStateException if called on an empty document
    */
    public String publish( boolean doIndent ) throws IllegalStateException, IOException {
        if (element == null) throwDocEmpty();
        Node n = element;
        if (n == document.getDocumentElement()) n = document;

        StringWriter sw = new StringWriter();

        xml.publish(n,sw,doIndent?1:0);

        return sw.toString();
    }

    /**
        Prettyprintable XML.
        @exception IllegalStateException if called on an empty document
    */
    public void publish( OutputStream out, boolean doIndent ) throws IllegalStateException, IOException {
        if (element == null) throwDocEmpty();
        Node n = element;
        if (n == document.getDocumentElement()) n = document;

        xml.publish(n,out,doIndent?1:0);
    }

    /**
        Return '[DOMCursor x]' where x is the XPath expression of the
        current position.  No trailing slash.
    */
    public String toString() {
        StringBuffer sb = new StringBuffer( "[DOMCursor " );
        if ( element == null ) sb.append( '/' );
                else sb.append( createXPath().getXPath() );
        sb.append( ']' );
        return sb.toString();
    }
}
