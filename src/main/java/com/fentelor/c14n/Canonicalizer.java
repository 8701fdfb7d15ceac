package com.fentelor.c14n;

import com.fentelor.resource.DOMOperations;
import com.fentelor.util.Debug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Base class for performing an XML canonicalization of a DOM tree. The XML can
 * be rooted by a document node, element node, or any other node. Subclasses
 * decide how namespace declarations are handled. The result is returned as
 * UTF-8 encoded bytes.
 */
public abstract class Canonicalizer {
    //J-
    static final DOMOperations ops = DOMOperations.getInstance();
    //J+

    /**
     * Namespace URI of namespace declaration attributes.
     */
    private static final String NS_XMLNS = "http://www.w3.org/2000/xmlns/";

    // private instance variables
    /**
     * Elements that temporarily received an empty default namespace.
     */
    private Set removeSet;

    /**
     * Whether comments are written to the output.
     */
    private boolean useComments = false;

    /**
     * Writer for the canonical output.
     */
    private PrintWriter out = null;

    /**
     * Buffer holding the canonical output.
     */
    private ByteArrayOutputStream baos = null;

    /**
     * Enable or disable included comments in the canonicalized XML. This method
     * should be called before calling "canonicalize".
     *
     */
    public void includeComments(boolean b) {
        this.useComments = b;
    }

    /**
     * Creates a "Canonicalizer" object.
     *
     * @throws IOException if the UTF8 encoding is not supported.
     */
    public Canonicalizer() throws IOException {
        baos = new ByteArrayOutputStream();
        out = new PrintWriter(new OutputStreamWriter(baos, "UTF8"));
    }

    /**
     * Canonicalize an XML, DOM tree rooted at <em>node</em>.
     *
     * @param node the root of the tree to canonicalize.
     *
     * @return The canonicalized XML as UTF-8 bytes.
     *
     * @throws CanonicalizationException if the tree contains an illegal node.
     */
    public byte[] canonicalize(Node node) throws CanonicalizationException {
        // initialize the removeSet
        removeSet = new HashSet();
        //J-
        Document doc = node.getOwnerDocument();
        if (doc == null) {
            doc = (Document)node;
        }
        //J+

        //include all namespaces that are in the node, not just the visibly used ones
        addNamespacesFromParents(node);

        // process the document
        process(node, node);
        out.flush();

        //remove all of the temporary xmlns="" attributes that we've added
        for (Iterator i = removeSet.iterator(); i.hasNext();) {
            Node foo = (Node)i.next();
            dbg(Debug.ALL,
                new StringBuffer().append("Removing attribute xmlns in node ").
                    append(foo).toString());

            ((Element)foo).removeAttribute("xmlns");
        }

        byte[] b = baos.toByteArray();
        baos.reset();

        Debug.out(
            new StringBuffer().append("Canonicalizer returns length: ").append(
                b.length).toString(), Debug.ALL);

        return b;
    }

    void dbg(int level, String s) {
        Debug.out(s, level);
    }

    //Implementations should override these methods as they implement a different
    //canonicalization algorithm!

    /**
     * This method should only add those attributes that are needed.
     *
     * @param node the node being canonicalized.
     * @param namespaceMap namespace declarations in scope, keyed by prefix.
     */
    abstract void handleAncestralNamespaces(Node node, Map namespaceMap);

    /**
     * This method should control which ancestral namespace attributes are added
     * to the given element.
     *
     * @param attribute the namespace declaration.
     * @param node the node being canonicalized.
     * @return true if the declaration should be added to the node.
     */
    abstract boolean shouldAncestralAttributeBeAdded(Attr attribute,
        Node node);

    /**
     * This method gets called before we process an element.
     *
     * @param node the element.
     */
    abstract void beforeElement(Node node);

    /**
     * This method gets called after we process an element.
     *
     * @param node the element.
     */
    abstract void afterElement(Node node);

    /**
     * This method creates a Map object which holds the namespace prefix and its
     * corresponding Attr object for all namespaces that are in or ancestors of
     * the node.
     *
     * @param node the node whose namespaces are collected.
     * @return the namespace declarations keyed by prefix.
     */
    Map gatherNamespacesFromParents(Node node) {
        Vector nodes = new Vector();
        Node parent = node;
        nodes.add(node);
        while ((parent = parent.getParentNode()) != null) {
            if (parent.getNodeType() != Node.DOCUMENT_NODE) {
                nodes.add(parent);
            }
        }
        nodes.trimToSize();
        Collections.reverse(nodes);
        Map parentsNamespaces = new HashMap();

        for (int i = 0; i < nodes.size(); i++) {
            Node n = (Node)nodes.get(i);
            dbg(Debug.ALL,
                new StringBuffer().append("Collect namespaces from node ")
                .append(n).toString());

            NamedNodeMap map = n.getAttributes();

            if (map != null) {
                int mapLen = map.getLength();
                for (int j = 0; j < mapLen; j++) {
                    Attr attr = (Attr)map.item(j);

                    if (AttributeComparator.isNamespacePrefix(attr)) {
                        dbg(Debug.ALL,
                            new StringBuffer().append("Collect namespace: ").
                            append(attr).append(" from ").
                            append(n.getNodeName()).toString());

                        parentsNamespaces.put(ops.getLocalName(attr), attr);
                    }
                }
            }
        }

        return parentsNamespaces;
    }

    /**
     * This method adds the namespace declarations of the given node's ancestors
     * to the node itself.
     *
     * @param node the node to receive the declarations.
     */
    protected void addNamespacesFromParents(Node node) {
        Map parentsNamespaces = gatherNamespacesFromParents(node);

        //Let implementation decide which namespaces are added
        handleAncestralNamespaces(node, parentsNamespaces);

        for (Iterator iter = parentsNamespaces.values().iterator();
                iter.hasNext();) {
            Attr attr = (Attr)iter.next();
            String name = attr.getName();
            String value = attr.getValue();

            if (!this.shouldAncestralAttributeBeAdded(attr, node)) {
                dbg(Debug.ALL,
                    new StringBuffer().append("Not adding attribute ").append(name)
                    .append(" to node").append(node).toString());

                continue;
            }

            dbg(Debug.ALL,
                new StringBuffer().append("Adding attribute ").append(name).
                append(" to node").append(node).toString());

            Element elem = (Element)node;
            elem.removeAttribute(name);
            elem.removeAttributeNS(NS_XMLNS, name);
            elem.setAttributeNS(NS_XMLNS, name, value);
        }
    }

    /**
     * Process a given node.
     *
     * @param node  the current node in the DOM tree to process.
     * @param topNode the root of the tree being canonicalized.
     * @throws CanonicalizationException
     */
    private void process(Node node, Node topNode)
        throws CanonicalizationException {
        // preprocess the start of the node
        nodeStart(node, topNode);

        // process the children
        for (Node child = node.getFirstChild(); child != null;
                child = child.getNextSibling()) {
            process(child, topNode);
        }

        // post process the end of the node
        nodeEnd(node);
    }

    /**
     * Print the leading XML elements from an element node.
     *
     * @param node  the current node in the DOM tree to process.
     * @param topNode the root of the tree being canonicalized.
     * @throws CanonicalizationException
     */
    private void nodeStart(Node node, Node topNode)
        throws CanonicalizationException {
        int type = node.getNodeType();
        boolean print_end = false;

        switch (type) {
        // attribute nodes are never visited directly
        case Node.ATTRIBUTE_NODE:
            throw new CanonicalizationException(new StringBuffer().append(
                    "Illegal node: ").append(node.getNodeName()).toString());

            // element node
        case Node.ELEMENT_NODE: {
            /*
             * add any namespaces in if they haven't been already
             */
            beforeElement(node);

            out.print('<');
            out.print(node.getNodeName());

            if (node == topNode) {
                removeExtraTopNodeNamespaces(topNode);
            } else {
                removeExtraNamespaces(node, topNode);
            }

            // output <element> attributes
            NamedNodeMap map = node.getAttributes();
            Attr[] attrs = sortAttributes(map);

            for (int i = 0; i < attrs.length; i++) {
                Attr attr = attrs[i];
                out.print(' ');
                out.print(attr.getNodeName());
                out.print("=\"");
                out.print(normalize(Node.ATTRIBUTE_NODE, attr.getNodeValue()));
                out.print('"');
            }

            out.print('>');
            break;
        }

        // text node
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE: {
            out.print(normalize(type, node.getNodeValue()));
            break;
        }

        // processing instruction
        case Node.PROCESSING_INSTRUCTION_NODE: {
            if (sideOfDocumentElement(node) > 0) out.print('\n');
            out.print("<?");
            out.print(node.getNodeName());

            String data = node.getNodeValue();

            if ((data != null) && (data.length() > 0)) {
                out.print(' ');
                out.print(data);
            }

            break;
        }

        // entity reference
        case Node.ENTITY_REFERENCE_NODE: {
            break;
        }

        case Node.COMMENT_NODE: {
            if (useComments) {
                if (sideOfDocumentElement(node) > 0) out.print('\n');
                out.print("<!--");
                out.print(node.getNodeValue());
            }
            break;
        }
        }
    }

    // nodeStart(Node,Node)

    /*
     *   If the top node is the document element, drop an empty default
     *   namespace declaration (xmlns="") from it.
     */
    protected void removeExtraTopNodeNamespaces(Node topNode) {
        Element elem = (Element)topNode;

        if (elem == elem.getOwnerDocument().getDocumentElement()) {
            Attr attr = elem.getAttributeNode("xmlns");

            if (attr != null) {
                if (attr.getValue().length() == 0) {
                    elem.removeAttributeNode(attr);
                }
            }
        }
    }

    /*
     *   Remove namespace declarations from the node that the nearest
     *   ancestor (up to the top node) declaring the same prefix already
     *   declares with the same value.  Ancestors without a default
     *   namespace temporarily get xmlns="", which canonicalize() removes
     *   again afterwards.
     */
    protected Node removeExtraNamespaces(Node node, Node topNode) {
        Vector nodes = new Vector();
        Node parent = node;

        while ((parent != topNode) && (parent = parent.getParentNode()) != null) {
            if (parent.getNodeType() != Node.DOCUMENT_NODE) {
                nodes.add(parent);
            }
        }

        nodes.trimToSize();

        Vector removeVector = new Vector();

        NamedNodeMap map = node.getAttributes();
        int mapLen = map.getLength();

        for (int i = 0; i < mapLen; i++) {
            Attr attr = (Attr)map.item(i);

            String name = attr.getNodeName();

            if (name.startsWith("xmlns")) {
                nodesLoop: 
                for (int j = 0; j < nodes.size(); j++) {
                    Node n = (Node)nodes.get(j);

                    Attr foo = ((Element)n).getAttributeNode("xmlns");

                    if (foo == null) {
                        dbg(Debug.ALL,
                            new StringBuffer().append(
                                "No default namespace found -- adding to element ").append(
                                n).toString());

                        ((Element)n).setAttribute("xmlns", "");

                        // remember the element so the temporary xmlns="" is removed later
                        removeSet.add(n);
                    }

                    NamedNodeMap attrMap = n.getAttributes();

                    if (attrMap == null) {
                        dbg(Debug.ALL,
                            new StringBuffer().append(
                                "No attributes found in element ").append(n)
                            .append(" -- adding empty default namespace")
                            .toString());

                        ((Element)n).setAttribute("xmlns", "");

                        // remember the element so the temporary xmlns="" is removed later
                        removeSet.add(n);

                        attrMap = n.getAttributes();
                    }

                    int lenAttrMap = attrMap.getLength();

                    for (int k = 0; k < lenAttrMap; k++) {
                        Attr nodeAttr = (Attr)attrMap.item(k);

                        if (name.equals(nodeAttr.getNodeName())) {
                            String ourValue = attr.getValue();
                            String nodeValue = nodeAttr.getValue();

                            if (ourValue.equals(nodeValue)) {
                                removeVector.add(attr); // we found a match -- add it to the list.
                            }

                            break nodesLoop;
                        }
                    }
                }
            }
        }

        // now we remove all repeats from this node
        for (Enumeration e = removeVector.elements(); e.hasMoreElements();) {
            Attr attr = (Attr)e.nextElement();
            map.removeNamedItem(attr.getNodeName());
        }

        return node;
    }

    // removeExtraNamespaces(Node,Node);

    /**
     * Print the end XML element from a node.
     *
     * @param node  the current node in the DOM tree to process.
     * @throws CanonicalizationException
     */
    private void nodeEnd(Node node) throws CanonicalizationException {
        int type = node.getNodeType();

        switch (type) {
        case Node.ELEMENT_NODE:
            out.print("</");
            out.print(node.getNodeName());
            out.print('>');
            afterElement(node);
            break;

        case Node.PROCESSING_INSTRUCTION_NODE:
            out.print("?>");
            if (sideOfDocumentElement(node) < 0) out.print('\n');
            break;

        case Node.COMMENT_NODE:
            if (useComments) {
                out.print("-->");
                if (sideOfDocumentElement(node) < 0) out.print('\n');
            }
            break;
        }
    }

    // nodeEnd(Node)

    /**
     * Where a PI or comment lies: -1 before the document element, 1 after it,
     * 0 inside it.  Outside, a newline separates it from the document element.
     */
    private static int sideOfDocumentElement(Node node) {
        Node parent = node.getParentNode();
        if (parent == null || parent.getNodeType() != Node.DOCUMENT_NODE) return 0;
        Element root = ((Document)parent).getDocumentElement();
        for (Node n = node.getNextSibling(); n != null; n = n.getNextSibling()) {
            if (n == root) return -1;
        }
        return 1;
    }

    // normalization methods
    /**
     * Returns the attributes of the specified element node in lexicographical
     * order per the canonicalization rules.
     *
     * @param attrs  the attributes to be sorted.
     *
     * @return the specified element node's attributes sorted lexicographically.
     */
    protected static final Attr[] sortAttributes(NamedNodeMap attrs) {
        int len = (attrs != null) ? attrs.getLength() : 0;
        Attr[] array = new Attr[len];

        for (int i = 0; i < len; i++)
            array[i] = (Attr)attrs.item(i);

        Arrays.sort(array, new AttributeComparator());

        return array;
    }

    /**
     * Escape an attribute or text value according to the node type.
     *
     * @param type the DOM node type of the value.
     * @param s the node value to be normalized.
     * @return the normalized node value.
     */
    protected static final String normalize(int type, String s) {
        StringBuffer str = new StringBuffer();
        int len = (s != null) ? s.length() : 0;

        for (int i = 0; i < len; i++) {
            char ch = s.charAt(i);

            if (type == Node.ATTRIBUTE_NODE) { //handle Attributes
                normalizeAttributeNode(ch, str);
            } else if (type == Node.TEXT_NODE) {
                normalizeTextNode(ch, str);
            } else {
                normalizeTextNode(ch, str);
            }
        }

        String ss = str.toString();
        Debug.out(new StringBuffer().append("C14n normalize(): ").append(ss).
            toString(), Debug.ALL);
        Debug.out(new StringBuffer().append("C14n normalize() length: ").append(
                ss.length()).toString(), Debug.ALL);

        return ss;
    }

    /**
     * Escapes one character of a text value.
     *
     * @param ch the character.
     * @param str the buffer to append to.
     */
    private static void normalizeTextNode(char ch, StringBuffer str) {
        switch (ch) {
        case '&':
            str.append("&amp;");
            break;

        case '<':
            str.append("&lt;");
            break;

        case '>':
            str.append("&gt;");
            break;

        case 13:
            str.append("&#xD;");
            break;

        default:
            str.append(ch);
            break;
        }
    }

    /**
     * Escapes one character of an attribute value.
     *
     * @param ch the character.
     * @param str the buffer to append to.
     */
    private static void normalizeAttributeNode(char ch, StringBuffer str) {
        switch (ch) {
        case '<':
            str.append("&lt;");
            break;

        case '&':
            str.append("&amp;");
            break;

        case '"':
            str.append("&quot;");
            break;

        case 9:
        case 10:
        case 13:
            str.append("&#x");
            str.append(Integer.toHexString(ch).toUpperCase());
            str.append(';');
            break;

        default:
            str.append(ch);
            break;
        }
    }
}

// class Canonicalizer
