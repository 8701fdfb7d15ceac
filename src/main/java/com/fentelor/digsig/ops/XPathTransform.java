package com.fentelor.digsig.ops;

import com.prinenex.xpath.BindingContext;
import com.prinenex.xpath.BoundExpression;
import com.prinenex.xpath.Context;
import com.prinenex.xpath.Expression;
import com.prinenex.xpath.Function;
import com.prinenex.xpath.InScopeNamespacesBindingContext;
import com.prinenex.xpath.XPathException;
import com.prinenex.xpath.XPathFactory;
import com.prinenex.xpath.XPathFactoryImpl;
import com.prinenex.xpath.util.NodeSet;
import com.fentelor.digsig.util.DOMHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathTransform extends XTransform {
    private static DOMHelper ops=DOMHelper.getInstance();
	// The name used by this transform algorithm
    public static final String NAME = "XPath";
    // the namespace uri (identifier) used for the 
    // transform in the document
    public static final String NAMESPACE_URI =
        "http://www.w3.org/TR/1999/REC-xpath-19991116";
    // Compatible uris
    public static final String[] COMPAT_NAMESPACE_URIs =
        new String[]{ };

	/**
     * Defines the default namesspaces for a transform.
     * Interpretation is all values are used pairs.  
     * <ul>
     * <li> Each index that is even is a prefix and the next
     * value is the corresponding URI. </li>
     * </ul>
	 */
    private static final String[] DEFAULT_NAMESPACES =
        new String[]{
            "xkms",
            "http://www.xkms.org/schema/xkms-2001-01-20",
            "dsig",
            "http://www.w3.org/2000/09/xmldsig#",
            "xs",
            "http://www.w3.org/2000/10/XMLSchema",
            "xsi",
            "http://www.w3.org/2000/10/XMLSchema-instance"
        };
        
    private String xPathFilter; 
    private Expression xPathExpr;
    private String namespaces[]=DEFAULT_NAMESPACES;

    XPathTransform() {
    }

    public XPathTransform(Element elem) 
        throws InvalidAlgorithmException {
        bindElement(elem);
    }

    public XPathTransform(String filterExpr) 
        throws XPathException {
        this(filterExpr,DEFAULT_NAMESPACES);
    }

    public XPathTransform(String filterExpr,String namespaces[]) 
        throws XPathException {
        if (namespaces == null) {
            this.namespaces=DEFAULT_NAMESPACES;
        } else {
            this.namespaces=namespaces;
        }
			
        setFilter(filterExpr);
    }

    public XAlgorithm getInstance() {
        return new XPathTransform();
    }

    public String getName() {
        return NAME;
    }

    public String getNamespaceURI() {
        return NAMESPACE_URI;
    }

    public String[] getCompatibleNamespaceURIs() {
        return COMPAT_NAMESPACE_URIs;
    }

    /**
     * Set the elements.  
     * @param elem a Transform Element.
     */
    public void bindElement(Element elem) 
        throws InvalidAlgorithmException {
       		
        Node node=ops.firstElementChild(elem);
        if (node != null && node.getNodeType() == Node.ELEMENT_NODE && 
          node.getLocalName().equals(NAME)) { 			
            try {
                namespaces=declaredNamespaces(node);
                setFilter(node.getFirstChild().getNodeValue());
                return;
            } catch (XPathException e) {
                throw new InvalidAlgorithmException(
                    "xpath invalid: " +
                    node.getFirstChild().getNodeValue() +
                    " " +
                    e.getMessage());
            }
        }
        throw new InvalidAlgorithmException("Missing "+NAME+" element for "+getNamespaceURI());
    }

    private static String[] declaredNamespaces(Node node) {
        List list = new ArrayList();
        for (int i=0; i<DEFAULT_NAMESPACES.length; i++) {
            list.add(DEFAULT_NAMESPACES[i]);
        }
        NamedNodeMap nm = node.getAttributes();
        for (int i=0; nm != null && i<nm.getLength(); i++) {
            Node attr = nm.item(i);
            if (attr.getNodeName().startsWith("xmlns:")) {
                list.add(attr.getNodeName().substring(6));
                list.add(attr.getNodeValue());
            }
        }
        return (String[])list.toArray(new String[list.size()]);
    }
			
    public Element makeElement(Document doc) {
        Element tfm=ops.createElem(doc,"Transform");
        ops.appendAttr(tfm,"Algorithm",getNamespaceURI());
        Element xp=ops.appendElem(tfm,NAME);
        xp.appendChild(doc.createTextNode(xPathFilter));
			
        for (int i=0; i<namespaces.length; i+=2) {
            ops.setNamespace(xp,namespaces[i],namespaces[i+1]);
        }
        return tfm;
    }

    private void setFilter(String xPathFilter)
        throws XPathException {
        this.xPathFilter=xPathFilter;
        if (xPathFilter == null) {
            throw new Error();
        }
        XPathFactory xPathFactory = new XPathFactoryImpl();
        // Create an expression to find all nodes of the input which match the filter
        xPathExpr = 
			xPathFactory.getExpression(
				"(.//. | .//@* | .//namespace::*)[" +
				xPathFilter +
				"]");
    }

	/**
	  	Applies the XPath filter to a node.
	
		@param node The node upon which the Transform is to be executed.
		@return The Node that represents the result of the Transform.
	*/
	public Node transform(Node node) {
						
        BindingContext ctx = new MyContext(node,namespaces);

        NodeSet resultSet;
        // Allow for a xpath filter to work on a
        // document fragment
        if(node.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
            resultSet = new NodeSet();
            for(Node inputNode = ops.firstElementChild(node);
                inputNode != null;
                inputNode = ops.nextElementSibling(inputNode)) {
                NodeSet set=evalXPath(ctx, xPathExpr, inputNode);
                resultSet.addAll(set);
            }
        } else {
            resultSet=evalXPath(ctx, xPathExpr, node);
        }
        // Now make the replacement node from the
        // resultNodeSet either Document or Document fragment
        Document doc=node.getOwnerDocument();
        return nodeSetToNode(doc, resultSet);
    }

	/**
	 * Get the node referenced by a URI compatible xpointer.
	 * @param parent - current location of the signature element.
	 * @param fragment - string containing the fragment, including the initial #.
	 */
	public static Node evalXPointer(Element parent, String fragment) 
		throws NoSuchElementException {
		return evalXPointer(parent,fragment,null);
	}
	
	/**
	 * Get the node referenced by a URI compatible xpointer.
	 * @param parent - current location of the signature element.
	 * @param fragment - string containing the fragment, including the initial #.
	 * @param namespaces - namespace aliases used for this expression 
	 */
	public static Node evalXPointer(Element parent, String fragment, String namespaces[])
		throws NoSuchElementException {
		fragment=fragment.trim();
		Document doc=parent.getOwnerDocument();			
		Node result=null;
        if (fragment.length()==0) {
            Element elem = doc.getDocumentElement();
            result=removeComments(elem);
            return result;			
        }		

        if (fragment.charAt(0)=='#' && fragment.length() > 1) {
            if (fragment.startsWith("#xpointer")) {
                // we have the word xpointer.  Use the expression as an xpath expression.
                String expr = fragment.substring(9);
                Expression ex = null;
                try {
                    XPathFactory xPathFactory = new XPathFactoryImpl();
                    ex = xPathFactory.getExpression(expr);
                } catch(XPathException e) {
                    throw new NoSuchElementException("invalid xpath: "+fragment);
                }
                if (namespaces==null) {
                    namespaces=DEFAULT_NAMESPACES;
                }
                // Create Binding Context
                BindingContext ctx = new MyContext(parent,namespaces);
                result=nodeSetToNode(doc, evalXPath(ctx, ex, parent));
                return result;
            } else {
                // We have a normal fragment.  Locate
                // the Transform root node.
                Node root = parent;
                Node grandparent;
                while ((grandparent = root.getParentNode()) != null &&
                       grandparent.getNodeType() == Node.ELEMENT_NODE) {
                    root = grandparent;
                }
                // Locate the Element which has the indicated Id
                result=locateElementById((Element)root, fragment.substring(1));
                if (result==null) {
                    throw new NoSuchElementException("Id not found: "+fragment);
                }
                return result;
            }
        }

        throw new NoSuchElementException("Invalid reference URL: "+fragment);
	}
    
	public static Node evalXPointer2(Element parent, String fragment) 
		throws NoSuchElementException {
        fragment=fragment.trim();
        Node result=null;
        // We have a normal fragment.  Locate
        // the Element which has the indicated Id
        result=locateElementById(parent, fragment.substring(1));
        if (result==null) {
            throw new NoSuchElementException("Id not found: "+fragment);
        }
        return result;
	}


    

    /**
     * Evaluate an expression in a context.  This will
     * return the resulting NodeSet.
     * @param ctx the binding context
     * @param ex the x path expression
     * @param contextNode we use this node as context (used for fragment hack)
     * @return the NodeSet that is the result
     */
    private static NodeSet evalXPath(BindingContext ctx, Expression ex, Node contextNode) 
        throws NoSuchElementException {
        BoundExpression bx = ex.bind(ctx);
        Object val = bx.evaluate(contextNode,1,1);
        if (val instanceof NodeSet) {
            return (NodeSet)val;
        } else if (val instanceof NodeList) {
            return new NodeSet((NodeList)val);
        } else {
            throw new NoSuchElementException("xpath expression did not evaluate to a node list:"+val);
        }
    }

    /**
     * Convert a NodeSet to a DOM structure.  The nodes
     * are trimmed recursively to prevent duplication
     * of nodes.  <p>
     * If the final set only has one node, we return that node.
     * Otherwise, a DocumentFragment is returned.
     * @param set the node set to convert
     */
    private static Node nodeSetToNode(Document doc, NodeSet set) {
		
            // Handle special case of exactly one resulting node
        int size = set.size();
        if (size==1) {
            return (Node)set.first();
        }
		
        // we need to make a new set to avoid the modification error
        Node nodes[] = new Node[size];
        set.toArray(nodes);

            // quick removes
        for (int i=0; i<size; i++) {
            Node node=nodes[i];
            if (set.contains(node)) {
                trimNodeSet(node,set);
            }
        }

        size = set.size();
        if (size==1) {
            return (Node)set.first();
        }
			
        // now make docfrag
        DocumentFragment frag = doc.createDocumentFragment();
        Iterator elements = set.iterator();
        // But remove any attr and doc nodes
        while (elements.hasNext()) {
            Node node = (Node)elements.next();
            int type = node.getNodeType();
            if (type != Node.ATTRIBUTE_NODE && type != Node.DOCUMENT_NODE) {
                frag.appendChild(node);
            }
        }
        return frag;
    }

    /** Remove child nodes underneath a node that are not in the set.  This is costly.
     */
    private static void trimNodeSet(Node parent, NodeSet set) {
        short type = parent.getNodeType();
        Node child=null;
        Attr attr=null;

        if ( type == Node.ATTRIBUTE_NODE ) return;
			
        if ( type == Node.ELEMENT_NODE ) {
            Element elt = (Element)parent;
            // remove all attributes not in the set.
            NamedNodeMap nm = elt.getAttributes();
            // collect first, remove afterwards
            ArrayList yanklist = new ArrayList();
            for (int i=0;i<nm.getLength();i++) {
                attr=(Attr)nm.item(i);
                if (set.contains(attr)) {
                    set.remove(attr);
                } else {
                    yanklist.add(attr);
                }						
            }
            for (Iterator it=yanklist.iterator(); it.hasNext(); ) {
                attr=(Attr)it.next();
                elt.removeAttributeNode(attr);
            }
        }
			
        Node next=null;
        for ( child = parent.getFirstChild(); child != null; child=next ) {
            next=child.getNextSibling();
            if ( set.contains(child) ) {
                set.remove(child);
                trimNodeSet(child,set);
            } else {
                parent.removeChild(child);
            }
        }
    }
	

    /** Returns the node unchanged.
     */
    private static Node removeComments(Node node) {				
        return node;
    }

    /** Locate and return the element with the given Id attribute.  This is a very
     * primative technique for locating values.  It uses a brute force
     * search technique which can be very costly for large documents.
     * @param context the root location for the start of the search.
     * @param id the value of the Id.
     */
    private static final Element locateElementById(Element context, String id) {
        if (context.getAttribute("Id").equals(id)) return context; // find at this level
        NodeList nl = context.getChildNodes();
        Element chk = null;
        for (int i=0; i<nl.getLength(); i++) {
            Node scan = nl.item(i);
            if (scan.getNodeType() == Node.ELEMENT_NODE) {
                chk = locateElementById((Element)scan, id);
                if (chk!=null) return chk;
            }
        }
        return null; // not found
    }
	
    private static class MyContext extends InScopeNamespacesBindingContext {
        Node here;
        Map namespaces;

        MyContext(Node here,String[] namespaces) {
            super(new XPathFactoryImpl().getDefaultBindingContext(),here);
            this.here = here;
            this.namespaces=new HashMap();
            for (int i=0; i<namespaces.length;) {
                this.namespaces.put(namespaces[i++],namespaces[i++]);
            }
        }


        public String getNamespaceURI(String prefix) {
            String uri=(String)namespaces.get(prefix);
            if (uri != null) {
                return uri;
            }
            return super.getNamespaceURI(prefix);
        }

        public Function getFunction(String namespaceURI, String localName) {
            if (namespaceURI == null && localName.equals("id")) {
                return idFunction;
            }
            if (namespaceURI == null && localName.equals("here")) {
                return hereFunction;
            }
            return super.getFunction(namespaceURI, localName);
        }

        private static Function idFunction = new Function() {
                public Object evaluate(Context context, List args) {
                    String id = (String)args.get(0);
                    Node node = context.getNode();
                    Document doc = node.getOwnerDocument();
                    if (doc == null) {
                        doc = (Document)node;
                    }
                    Element elem = locateElementById(
                        doc.getDocumentElement(),
                        id);
                    NodeSet set = new NodeSet();
                    if (elem != null) {
                        set.add(elem);
                    }
                    return set;
                }
            };
 
        private Function hereFunction = new Function() {
                public Object evaluate(Context context, List args) {
                    NodeSet set = new NodeSet();
                    set.add(MyContext.this.here);
                    return set;
                }
            };
    }
}
