package com.fentelor.resource;

import com.fentelor.uuid.UUID;
import com.fentelor.xpath.IDDiscriminator;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**	Methods for implementing common operations on DOM objects.

	<p>This class provides methods whose functionality is missing from version
	1.0 of the W3C DOM.  The methods are implemented generically, with
	special case processing for optional DOM 2.0 features.  They generally
	provide the functionality of their DOM 2.0 counterparts, but use DOM 1.0
	facilities, i.e., single parameter methods rather than namespace-aware
	methods like <code>getNamespaceURI</code> and <code>setAttributeNS</code>.
	<p>The following optional DOM 2.0 features are explicitly tested for
	where appropriate:
    <ul>
    <li>Core 2.0
    </ul>
	<p>All methods can be called simply by referencing the static instance
	of this class obtained by calling <code>DOMOperations.getInstance()</code>.
*/
public class DOMOperations {
	/** XML namespace constants
	*/
	String NS_XML = "http://www.w3.org/XML/1998/namespace";
	String NS_XMLNS = "http://www.w3.org/2000/xmlns/";

	/** static instance of class
	*/
	static DOMOperations defaultInstance = new DOMOperations();
	
	/**	Return static instance.

		@return Static instance of <code>DOMOperations</code>, initialized
		during class initialization.
	*/
	public static DOMOperations getInstance() {
			return defaultInstance;
	}
/*-------------------------------------------------*
 |                                                 |
 |            DOM Implementation Helpers           |
 |                                                 |
 *-------------------------------------------------*/
	/**	Return implementation for a node.

		@param	node Node to return implementation for.
		@return Implementation for <code>node</code>, or <code>null</code> if
		not available.
	*/
	public DOMImplementation implementation(Node node) {
		Document doc;

		if (node.getNodeType() == Node.DOCUMENT_NODE)
			doc = (Document)node;
		else
			doc = node.getOwnerDocument();

		return (doc != null) ? doc.getImplementation() : null;
	}

	/**	Test for DOM Level 2.0 feature (specifically "Core").

		@param	n A <code>Node</code> in any package.
		@return <code>true</code> if feature "Core" 2.0 is supported with
		the node.
	*/
	private boolean hasDom20Feature(Node n) {
		DOMImplementation impl = implementation(n);
		if (impl != null) return impl.hasFeature("Core", "2.0");

		try { // check for Crimson
	        Class.forName("org.apache.crimson.jaxp.DocumentBuilderImpl");
            return true;
		} catch (ClassNotFoundException ex) { }   // fall through            

		//	can't tell; assume not
		return false;
	}
/*-------------------------------------------------*
 |                                                 |
 |          Element Navigation Operations          |
 |                                                 |
 *-------------------------------------------------*/
	/**	Return first child element of a node.

		@param	node Node to return child of.
		@return First child of node that is an element (i.e., not a comment,
		text node, processing instruction or entity reference), or
		<code>null</code> if none.
	*/
	public Element firstElementChild(Node node) {
		node = node.getFirstChild();
		while (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE) return (Element)node;
			node = node.getNextSibling();
		}
		return null;
	}

	/**	Return next element sibling of node.

		@param	sibling A node.
		@return First element node following <code>sibling</code>, or
		<code>null</code> if none.
	*/
	public Element nextElementSibling(Node sibling) {
		sibling = sibling.getNextSibling();
		while (sibling != null) {
			if (sibling.getNodeType() == Node.ELEMENT_NODE)
				return (Element)sibling;
			sibling = sibling.getNextSibling();
		}
		return null;
	}

	/**	Return last child element of a node.

		@param	node Node to return child of.
		@return Last child of node that is an element (i.e., not a comment,
		text node, processing instruction or entity reference), or
		<code>null</code> if none.
	*/
	public Element lastElementChild(Node node) {
		node = node.getLastChild();
		while (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE) return (Element)node;
			node = node.getPreviousSibling();
		}
		return null;
	}

	/**	Return previous element sibling of node.

		@param	sibling A node.
		@return Last element node preceeding <code>sibling</code>, or
		<code>null</code> if none.
	*/
	public Element previousElementSibling(Node sibling) {
		sibling = sibling.getPreviousSibling();
		while (sibling != null) {
			if (sibling.getNodeType() == Node.ELEMENT_NODE)
				return (Element)sibling;
			sibling = sibling.getPreviousSibling();
		}
		return null;
	}

	/**	Return true parent of node.

		<p>This function is identical to <code>getParentNode</code>, except
		that it properly handles Attr's for DOM 2.0 implementations.

		@param	n Node to return parent of.
		@return Node returned by calling <code>getParentNode</code> for
		non-Attr nodes.  If <code>n</code> is an Attr, then the Attr's
		owner is returned for a DOM 2.0 implementation.  If an attempt is made
		to call <code>parent()</code> on an Attr when running on a DOM 1.0
		implementation, an <code>IllegalArgumentException</code> is thrown.
	*/
	public Node parent(Node n) {
		if (n == null) throw new IllegalArgumentException("n is null");

		if (n.getNodeType() == Node.ATTRIBUTE_NODE) {
			if (hasDom20Feature(n))
				return ((Attr)n).getOwnerElement();
			else
				throw new IllegalArgumentException
					("parent(Attr) not supported on DOM level 1");
		} else
			return n.getParentNode();
	}

	/**	Return number of levels of ancestry between node and root.

		<p>This function uses <code>parent()</code>.

		@param	n Node to compute level of.
		@return Number of levels between <code>n</code> and the document
		node at the root of the tree containing <code>n</code>.  A root
		document node has a level of 0, and nested descendants have higher
		levels.
	*/
	public int depth(Node n) {
		int depth = -1;
		while (n != null) {
			n = parent(n);
			depth++;
		}
		return depth;
	}

	/**	Return owning document of node.

		<p>Return <code>Node.getOwnerDocument()</code>, unless node is a
		<code>Document</code>, in which case just return <code>(Document)
		node</code>.

		@param	n Node to return document for.
		@return Owning document of <code>n</code>.
	*/
	public Document document(Node n) {
		if (n.getNodeType() == Node.DOCUMENT_NODE)
			return (Document)n;
		else
			return n.getOwnerDocument();
	}

	/**	Compute local name of Qname.
		
		<p>The local name is that part of a Qname that follows the ':'.
		If the name does not contain a ':', then the entire name is
		treated as the local name.

		@param	name XML name, possibly qualified.
		@return Local part of Qname.
	*/
	public String getLocalName(String name) {
		int colonPos = name.lastIndexOf(':');
		if (colonPos == -1)
			return name;
		else
			return name.substring(colonPos + 1, name.length());
	}

	/**	Return local name of a node.

		@param	n Element or Attr node to return local name of.
		@return Local part of the qualified name of the node, i.e., the part
		following the ':'.  If the node does not contain a ':', then the
		entire name is considered to be the local name.  For other node
		types the result is <code>null</code>.
	*/
	public String getLocalName(Node n) {
		String name = null;
		switch (n.getNodeType()) {
		case Node.ELEMENT_NODE:
		case Node.ATTRIBUTE_NODE:
			if (hasDom20Feature(n)) name = n.getLocalName();
			if (name != null) return name;
			return getLocalName(n.getNodeName());
		default:
			return null;
		}
	}

	/**	Compute prefix part of Qname.

		<p>The prefix is the part of the Qname that precedes the ':',
		or <code>null</code> if there is no prefix.

		@param	name XML Qname.
		@return Prefix part of Qname, or <code>null</code> if there is none.
	*/
	public String getPrefix(String name) {
		int colonPos = name.lastIndexOf(':');
		return (colonPos == -1) ? null : name.substring(0, colonPos);
	}

	/**	Return prefix of a node.

		@param	n Element or Attr node to return prefix of.
		@return Prefix part of the qualified name of the node, i.e., the part
		preceding the ':'.  If the node's name does not contain a ':', then
		<code>null</code> will be returned for the prefix.  For other node
		types the result is <code>null</code>.
	*/
	public String getPrefix(Node n) {
		String name = null;
		switch (n.getNodeType()) {
		case Node.ELEMENT_NODE:
		case Node.ATTRIBUTE_NODE:
			if (hasDom20Feature(n) && n.getLocalName() != null)
				return n.getPrefix();
			return getPrefix(n.getNodeName());
		default:
			return null;
		}
	}

	/**	Resolve a namespace prefix.

		<p>If <code>useDefault</code> is <code>true</code>, then the default
		namepace is looked up as well.
		
		@param	prefix Prefix to resolve.
		@param	n Node to find namespace relative to.
		@param	useDefault <code>true</code> to lookup the default namespace
		if <code>prefix</code> is null.
		@return Namespace bound to <code>prefix</code>, or <code>null</code>
		if no binding is found.
	*/
	public String resolvePrefix(String prefix, Node n, boolean useDefault) {
		String x;

		// no default namespace lookup requested
		if (!useDefault && prefix == null) return null;

		// handle built-in XML namespace
		if ("xml".equals(prefix)) return NS_XML;

		// handle built-in XMLNS namespace
		if ("xmlns".equals(prefix)) return NS_XMLNS;

		while (n != null) {
			// only elements carry namespace declarations
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Attr a;
				Element e = (Element)n;
				if (prefix == null)
					a = e.getAttributeNode("xmlns");
				else
					a = e.getAttributeNode("xmlns:" + prefix);
				if (a != null) {
					x = a.getValue();
					return "".equals(x) ? null : x;
				}
			}
			n = parent(n);
		}
		return null;
	}

	/**	Look up a prefix that maps to the namespace URI.

		<p>If multiple prefixes map to the namespace, then one of them will be
			arbitrarily returned.
		
		@param	namespaceURI Namespace to map.
		@param	n Node to find namespace relative to.
		@return Prefix bound to <code>namespaceURI</code>, or <code>null</code>
		if no binding is found.  The value of <code>null</code> may also
		indicate that <code>namespaceURI</code> is the default namespace.
	*/
	public String reverseResolvePrefix(String namespaceURI, Node n) {
		int i;
		String aname;

		// require non-null input
		if (namespaceURI == null) throw new IllegalArgumentException
			("namespaceURI is null");
		if (n == null) throw new IllegalArgumentException
			("n is null");

		// handle built-in XML namespace
		if (NS_XML.equals(namespaceURI)) return "xml";

		// handle built-in XMLNS namespace
		if (NS_XMLNS.equals(namespaceURI)) return "xmlns";

		while (n != null) {
			// only elements carry namespace declarations
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element)n;
				// get attribute list using DOM 1.0 compatible method
				NamedNodeMap nm = e.getAttributes();

				for (i = 0; i < nm.getLength(); i++) {
					Attr a = (Attr)nm.item(i);
					aname = a.getNodeName();

					//	look for namespace declarations
					if (aname.startsWith("xmlns:") &&
						a.getNodeValue().equals(namespaceURI)) {

						//	strip off the "xmlns:" part of the name
						return aname.substring(6);
					}
				}
			}

			// if here then more loop
			n = parent(n);
		}
		return null;
	}

	/**	Return namespace URI of a node.

		<p>Return the namespace of a node, or <code>null</code> if
		one cannot be determined.  The rules for determining namespace are:
		<ol>
		<li> If the underlying DOM implementation supports DOM Level 2.0 and
			the node has a non-null <code>getLocalName()</code>, then
			the result is the node's <code>getNamespaceURI()</code>, with the
			following exceptions:
			<ul>
			<li> An attribute with no prefix has no namespace.
			<li> An attribute with prefix "xmlns" or with local name "xmlns"
				has namespace <code>NS_XMLNS</code>.
			</ul>
		<li> If the implementation is DOM Level 1.0 or the node's local name is
			<code>null</code>,
			then the result is the namespace URI that corresponds to the
			prefix of the node's name, which must be in scope.  Note that
			with the exception of elements, "in scope" means that the prefix
			must have a non-null namespace declared.  With the exception
			of the previous rule, "xmlns:"-style attribute declarations may
			have <code>null</code> namespaces with no difficulty.  For element
			prefixes, a non-null namespace declaration must exist.  Default
			&lt;xmlns=""&gt; element namespace declarations are also considered
			to be "in scope", as well as "xml:" and "xmlns:" prefixes
			(which map to <code>NS_XML</code> and <code>NS_XMLNS</code>
			respectively).
		</ol>

		@param	n Node to find namespace for.
		@return Namespace of node.  Other than the exceptions described
		above, the result may be <code>null</code> to indicate no namespace.
	*/
	public String getNamespaceURI(Node n) {
		String name,prefix;

		// only elements and attributes are namespace sensitive
		short nodeType = n.getNodeType();
		if (nodeType != Node.ELEMENT_NODE && nodeType != Node.ATTRIBUTE_NODE)
			return null;

		name = n.getNodeName();
		if (hasDom20Feature(n) && n.getLocalName() != null) {
			if (nodeType == Node.ATTRIBUTE_NODE) {
				//	exception to Java DOM 2.0.  Attribute without a prefix
				//	must have null namespace, even if
				//	<xmlns="anything">
				if (getPrefix(n) == null &&
					!(name.equals("xmlns") || name.startsWith("xmlns:"))) {
					return null;
				}
			}

			//	exception to Java DOM 2.0.  Declarations are declarations:
			//	they should have a distinct namespace
			return n.getNamespaceURI();
		} else {
			//	exception to Java DOM 2.0.  Namespace declarations have a
			//	magic namespace
			if (nodeType == Node.ATTRIBUTE_NODE &&
				(name.equals("xmlns") || name.startsWith("xmlns:"))) {
				return NS_XMLNS;
			}

			// get prefix, if any, and resolve it
			prefix = getPrefix(name);
			return resolvePrefix(prefix, n, nodeType == Node.ELEMENT_NODE);
		}
	}

	/**	Return true node matches expected expanded name.
	
		<p>The function <code>matchName()</code> returns <code>true</code> if
		a node matches an expected expanded name.
	
		@param	n Node to match expanded name against.
		@param	namespaceURI Expected namespace.
		@param	localName Expected local name.
		@return <code>true</code> if the nodes local name is
		<code>localName</code>, and the nodes namespace is
		<code>namespaceURI</code>.
	*/
	public boolean matchName(Node n, String namespaceURI, String localName) {
		String nln = getLocalName(n);
		if (nln == null ? localName != null : !nln.equals(localName))
			return false;
		String nns = getNamespaceURI(n);
		if (nns == null ? namespaceURI != null : !nns.equals(namespaceURI))
			return false;
		return true;
		}

	/**	Return a label path for a node.

		<p>This function uses XPath node syntax, and works for any node type.
		Element and Attr steps are constructed according to their node
		names (no namespaces), and for other nodes, one of the following is
		used:
		<ul>
		<li> <code>text()</code> for Text and CDATASection nodes.
		<li> <code>comment()</code> for Comment nodes.
		<li> <code>processing-instruction()</code> for ProcessingInstruction
			nodes.
		</ul>
		
		@param	n Node to return label path for, or <code>null</code>.
		@return Label path associated with <code>n</code>, or
		<code>"#no-parent"</code> if <code>getParent(n)</code> is
		<code>null</code>.  Other nodes that don't have parent (e.g., root
		document node), will return <code>""</code>.
	*/
	public String getNodePath(Node n) {
		short nodeType = -1;
		if (n != null) nodeType = n.getNodeType();

		switch (nodeType) {
		case Node.DOCUMENT_NODE:
			return "";
		case Node.DOCUMENT_FRAGMENT_NODE:
			return "#fragment";
		case Node.ELEMENT_NODE:
			//	have to add parent prefix, else we have ambiguities with
			//	evaluations of unrooted query
			return getNodePath(n.getParentNode()) + "/" + n.getNodeName();
		case Node.ATTRIBUTE_NODE:
			//	have to add parent prefix, else we have ambiguities with
			//	evaluations of unrooted query
			return getNodePath(parent(n)) + "/@" + n.getNodeName();
		case Node.TEXT_NODE:
		case Node.CDATA_SECTION_NODE:
			//	have to add parent prefix, else we have ambiguities with
			//	evaluations of unrooted query
			return getNodePath(n.getParentNode()) + "/text()";
		case Node.COMMENT_NODE:
			//	have to add parent prefix, else we have ambiguities with
			//	evaluations of unrooted query
			return getNodePath(n.getParentNode()) + "/comment()";
		case Node.PROCESSING_INSTRUCTION_NODE:
			return getNodePath(n.getParentNode()) + "/processing-instruction()";
		case Node.ENTITY_REFERENCE_NODE:
			//	entity references are transparent in XPath
			return getNodePath(n.getParentNode());
		case -1:
			//	signaled by null argument
			return "#no-parent";
		default:
			throw new IllegalArgumentException();
		}
	}
/*----------------------------------------------------------------------*
 |																	    |
 |						Node Property Operations						|
 |																	    |
 *----------------------------------------------------------------------*/
	/**	Accumulate text for node.

		<p>For text and CDATASection nodes, append the node's data to the
		string buffer.  For all other nodes, recurse over the children
		appending text and CDATASection nodes to the buffer.
		
		@param	node Node to accumulate text for.
		@param	sb String buffer to append to.
	*/
	private static void collectText(Node node, StringBuffer sb) {
		switch (node.getNodeType()) {
		case Node.TEXT_NODE:
		case Node.CDATA_SECTION_NODE:
			sb.append(node.getNodeValue());
			break;
		default:
			for (node = node.getFirstChild(); node != null;
				node = node.getNextSibling()) {
				collectText(node, sb);
			}
			break;
		}
	}

	/**	Return string value of node.

		<p>Return the XPath string-value of a node.  For element, attribute,
		document and document fragment nodes, the value is the concatenated
		values of all the text and CDATASection nodes that descend the node.
		For other nodes, the function <code>Node.getNodeValue()</code>
		returns the string value.

		@param	node Node to return string-value for.
		@return String-value of <code>node</code>, or <code>""</code> if
		<code>node</code> is <code>null</code>.
	*/	
	public String stringValueOfNode(Node node) {
		if (node == null) return "";
		switch (node.getNodeType()) {
		case Node.ELEMENT_NODE:
		case Node.DOCUMENT_NODE:
		case Node.DOCUMENT_FRAGMENT_NODE:
		case Node.ATTRIBUTE_NODE:
			StringBuffer sb = new StringBuffer();
			collectText(node, sb);
			return sb.toString();
		default:
			return node.getNodeValue();
		}
	}

	/**	Replace whitespace characters with spaces.
		
		<p>All tabs, newlines and carriage returns are converted to
		a single space each.

		@param	s String to replace whitespace in.
		@return String with each of the three whitespace characters converted
		to a single space.
	*/
	public String replaceWhiteSpace(String s) {
		if (s == null) throw new IllegalArgumentException();
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '\t':
			case '\n':
			case '\r':
				sb.append(' ');
				break;
			default:
				sb.append(ch);
				break;
			}
		}
		return sb.toString();
	}

	/**	Collapse whitespace in a string.

		<p>Each sequence of one or more whitespace characters (from among
		the set space, tab, newline, and carriage return) is replaced
		with a single space.  Leading and trailing whitespace (if any) is
		removed.

		@param	s String to collapse all whitespace in.
		@return <code>s</code>, with adjacent whitespace characters squeezed
		down to a single space, and leading and trailing whitespace removed.
	*/
	public String collapseWhiteSpace(String s) {
		if (s == null) throw new IllegalArgumentException();
		StringBuffer sb = new StringBuffer(s.length());
		boolean gotSpace = true;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case ' ':
			case '\t':
			case '\n':
			case '\r':
				if (!gotSpace) {
					sb.append(' ');
					gotSpace = true;
				}
				break;
			default:
				gotSpace = false;
				sb.append(ch);
				break;
			}
		}
		if (gotSpace && sb.length() > 0) sb.setLength(sb.length() - 1);
		return sb.toString();
	}
/*----------------------------------------------------------------------*
 |																	    |
 |						Node Creation Operations						|
 |																	    |
 *----------------------------------------------------------------------*/
	/**	Create element node.

		<p>This method reduces to a call to <code>createElementNS</code>, if
		the owner document supports the DOM 2.0 <i>Core</i> feature,
		and otherwise calls <code>createElement(qualifiedName)</code>.

		@param	doc Document to create element node with.
		@param	namespaceURI Namespace of element.
		@param	qualifiedName Qualified name of element.
		@return Newly-created element.
	*/
	public Element createElementNS(Document doc, String namespaceURI,
		String qualifiedName) {
		// fall back to calling createElement()
		if (hasDom20Feature(doc))
			return doc.createElementNS(namespaceURI, qualifiedName);
		else
			return doc.createElement(qualifiedName);
	}
/*----------------------------------------------------------------------*
 |																	    |
 |							Node Mutation Operations						|
 |																	    |
 *----------------------------------------------------------------------*/
	/**	Set attribute value with namespace.

		<p>This method reduces to a call to <code>setAttributeNS</code>,
		if the owner element is associated with a DOM 2.0 level document,
		and otherwise calls <code>setAttribute(qualifiedName)</code>.

		@param	elt Element to set attribute on.
		@param	namespaceURI Namespace of attribute.
		@param	qualifiedName Qualified name of attribute.
		@param	value New value of attribute.
	*/
	public void setAttributeNS(Element elt, String namespaceURI,
		String qualifiedName, String value) {
		if (hasDom20Feature(elt))
			elt.setAttributeNS(namespaceURI, qualifiedName, value);
		else
			elt.setAttribute(qualifiedName, value);
	}

	/**	Remove attribute.

		<p>If the element supports the <code>removeAttributeNS</code>
			method, then that is called, passing the supplied namespace and
			local name.  Otherwise, <code>removeAttribute</code> is called
			using the local name <i>only</i>.

		@param	e Element to remove attribute from.
		@param	namespaceURI Namespace of attribute.
		@param	localName Local name of attribute.
	*/
	public void removeAttributeNS(Element e, String namespaceURI,
		String localName) {
		if (hasDom20Feature(e))
			e.removeAttributeNS(namespaceURI, localName);
		else
			e.removeAttribute(localName);
	}

	/**	Return attribute node with namespace.

		<p>This method reduces to a call to <code>getAttributeNodeNS</code>,
		if the owner element is associated with a DOM 2.0 level document,
		and otherwise calls <code>getAttributeNode(localName)</code>.
		Note that on a DOM 1.0 element only the local name is used.
		For example, suppose we have the following document:

			&lt;doc xmlns:foo="<i>uri</i>"&gt;&lt;elem foo:bar="xxx"/&gt;&lt;/doc&gt;
		
		Calling <code>getAttributeNodeNS("<i>uri</i>", "bar")</code> on a
		DOM 2.0 element will find the <code>bar</code>
		attribute (because namespace is specified), but on a DOM 1.0 element,
		calling <code>getAttributeNode("bar")</code> will fail.  In fact,
		the actual attribute name is <code>"foo:bar"</code>.

		@param	e Element to get attribute from.
		@param	namespaceURI Namespace of attribute.
		@param	localName Local name of attribute.
		@return Attribute node matching the namespace and name,
		or <code>null</code> if no such attribute is found.
	*/
	public Attr getAttributeNodeNS(Element e, String namespaceURI,
		String localName) {
		if (hasDom20Feature(e))
			return e.getAttributeNodeNS(namespaceURI, localName);
		else
			return e.getAttributeNode(localName);
	}

	/**	Set a namespace.

		<p>This function declares a namespace, binding it to an element.
		If another binding is present on the element, it is removed.
		
		@param	elt Element to bind namespace to.
		@param	prefix Prefix to create binding for.  If <code>null</code>,
		then create a default namespace declaration.
		@param	namespaceURI Namespace to bind.  If <code>null</code>, then
		create an empty namespace value for <code>prefix</code>.
	*/
	public void setNamespace(Element elt, String prefix, String namespaceURI) {
		String qname;

		if (elt == null) throw new IllegalArgumentException("elt is null");
		if ("".equals(prefix)) throw new IllegalArgumentException
			("prefix is the empty string");
		if ("".equals(namespaceURI)) throw new IllegalArgumentException
			("namespaceURI is the empty string");
		if (prefix != null && namespaceURI == null)
			throw new IllegalArgumentException
				("cannot undeclare a prefix");
		if ("xmlns".equals(prefix)) throw new IllegalArgumentException
			("cannot remap prefix xmlns");
		if ("xml".equals(prefix) && !NS_XML.equals(namespaceURI))
			throw new IllegalArgumentException("cannot remap prefix xml");

		qname = ((prefix == null) ? "xmlns" : ("xmlns:" + prefix));
		if (namespaceURI == null) namespaceURI = "";
		setAttributeNS(elt, NS_XMLNS, qname, namespaceURI);
	}

	/**	Append a new element.

		<p>This function creates a new element and inserts it at the end
		of a parent's children.  If the namespace is not bound to a
		prefix, then a new prefix is generated.

		<p>In order to determine the best available prefix to apply to
		the new element, the following rules are applied:
		<ol>
		<li> If a desired prefix is supplied, and the resolution of that
			prefix is already <code>namespaceURI</code>, then desired prefix
			is used.
		<li> If <code>namespaceURI</code> is <code>null</code>, then the
			default namespace prefix is used.
		<li> If <code>namespaceURI</code> in not already bound to a prefix,
			then a prefix is chosen by generating the prefix <i>p<sub>n</sub></i>,
			where the base prefix <i>p</i> is <i>p<sub>0</sub></i> (or
			"ns<sub>0</sub>" if <i>p</i> is not provided).  The value of <i>n</i>
			starting at 0 and incrementing until <i>p<sub>n</sub></i> has
			no binding in <code>parent</code>.
		</ol>

		@param	parent Node to insert new element in.
		@param	namespaceURI Namespace to create element for.
		@param	desiredPrefix Desired prefix to use (which may not end up being
			used).  If the prefix is used, a declaration for the namespace
			is added.
		@param	localName Local name part of element, which is combined with
			the prefix to create the qualified name part of the element.
		@return The newly-created element.
		@exception	IllegalArgumentException if <code>parent</code> is
			<code>null</code>, <code>localName</code> is null, or
			<code>desiredPrefix</code> is <code>xmlns</code>.
	*/
	public Element appendElementByExpandedName(Node parent,
		String namespaceURI, String desiredPrefix, String localName) {

		String qname,current,chosenPrefix=null;
		boolean createNamespaceNode=false;

		if (parent == null) throw new IllegalArgumentException("parent is null");
		if (localName == null) throw new IllegalArgumentException
			("localName is null");
		if ("".equals(desiredPrefix)) throw new IllegalArgumentException
			("desiredPrefix is the empty string");
		if ("xmlns".equals(desiredPrefix)) throw new IllegalArgumentException
			("element prefix is xmlns");

		// find an acceptable prefix to use with the namespace
		current = resolvePrefix(desiredPrefix, parent, true);
		if (current == null ? namespaceURI == null : current.equals(namespaceURI)) {
			// if desired prefix resolves to needed namespace, then we are all
			// set
			chosenPrefix = desiredPrefix;
			createNamespaceNode = false;
		} else if (namespaceURI == null) {
			// really want a null namespace (!)
			chosenPrefix = null;
			createNamespaceNode = true;
		} else {
			chosenPrefix = reverseResolvePrefix(namespaceURI, parent);
			if (chosenPrefix != null) {
				// registered namespace is already bound to the namespace
				// with a different prefix, so we are all set
				createNamespaceNode = false;
			} else {
				// We have to declare that the namespace is bound to
				// desiredPrefix, so generate some range variables
				int i;

				createNamespaceNode = true;
				// we'll use a desired prefix of "ns" if one is not
				// otherwise specified.
				if (desiredPrefix == null) desiredPrefix = "ns";
				if (resolvePrefix(desiredPrefix, parent, false) != null) {
					// the desired prefix is already taken.  Try for another
					for (i = 0;
						resolvePrefix(chosenPrefix =
							desiredPrefix + i, parent, false) != null; i++);
				} else {
					// unique prefix found
					chosenPrefix = desiredPrefix;
				}
			}
		}
		qname = (chosenPrefix == null) ? localName : chosenPrefix + ":" +
			localName;
		Element elt = createElementNS(document(parent), namespaceURI, qname);
		if (createNamespaceNode) setNamespace(elt, chosenPrefix, namespaceURI);
		parent.appendChild(elt);
		return elt;
	}

	/**	Set an attribute.

		<p>Set an attribute to a value, declaring it's namespace if necessary.
		<p>Attributes with null namespaces are set with null prefixes.  To
		declare a namespace without otherwise affecting document structure,
		simply pass the namespace-qualified name for the attribute.

		<p>If declaring a namespace (in order to make use of <i>desiredPrefix</i>),
		then the prefix is supplied, and a namespace declaration is used to
		bind the prefix to the namespace.  If no prefix is supplied, then
		one is generated, using a procedure similar to the procedure for
		new element insertion.

		@param	owner Element to set attribute on.
		@param	namespaceURI Namespace to qualify attribute with.  If <code>null</code>,
			then <code>null</code> is used as the attribute's prefix.  Otherwise,
			a prefix is either internally found or generated.
		@param	desiredPrefix Desired prefix to use (which may not end up being
			used).  If the prefix is used, a declaration for the namespace
			is added.
		@param	localName Local name part of attribute, which is combined with
			the prefix to create the qualified name part of the attribute.
		@param	value Value of attribute.
		@exception	IllegalArgumentException if <code>owner</code> is
			<code>null</code>, <code>localName</code> is null, or
			<code>desiredPrefix</code> is <code>xmlns</code>.
	*/
	public void setAttributeByExpandedName(Element owner,
		String namespaceURI, String desiredPrefix, String localName,
		String value) {

		String qname,current,chosenPrefix=null;
		boolean createNamespaceNode=false;

		if (owner == null) throw new IllegalArgumentException("owner is null");
		if (localName == null) throw new IllegalArgumentException
			("localName is null");
		if ("xmlns".equals(desiredPrefix)) throw new IllegalArgumentException
			("desiredPrefix is xmlns");
		if ("".equals(desiredPrefix)) throw new IllegalArgumentException
			("desiredPrefix is the empty string");
		if ("xmlns".equals(localName)) throw new IllegalArgumentException
			("localName is xmlns");

		// find an acceptable prefix to use with the namespace
		if (namespaceURI == null) {
			// really want a null namespace (!)
			chosenPrefix = null;
			createNamespaceNode = false;
		} else {
			current = resolvePrefix(desiredPrefix, owner, false);
			if (namespaceURI.equals(current)) {
				// if desired prefix resolves to needed namespace, then we are all
				// set
				chosenPrefix = desiredPrefix;
				createNamespaceNode = false;
			} else {
				chosenPrefix = reverseResolvePrefix(namespaceURI, owner);
				if (chosenPrefix != null) {
					// registered namespace is already bound to the namespace
					// with a different prefix, so we are all set
					createNamespaceNode = false;
				} else {
					// We have to declare that the namespace is bound to
					// desiredPrefix, so generate some range variables
					int i;

					createNamespaceNode = true;

					// we'll use a desired prefix of "ns" if one is not
					// otherwise specified.
					if (desiredPrefix == null) desiredPrefix = "ns";
					if (resolvePrefix(desiredPrefix, owner, false) != null) {
						// the desired prefix is already taken.  Try for another
						for (i = 0;
							resolvePrefix(chosenPrefix =
								desiredPrefix + i, owner, false) != null;
								i++);
					} else {
						// unique prefix found
						chosenPrefix = desiredPrefix;
					}
				}
			}
		}
		qname = (chosenPrefix == null) ? localName : chosenPrefix + ":" +
			localName;
		setAttributeNS(owner, namespaceURI, qname, value);
		if (createNamespaceNode) setNamespace(owner, chosenPrefix, namespaceURI);
	}

	/**	Create element with accidental prefix.

		<p>A prefix is made from "jh" followed by four characters of a
		freshly generated UUID.  The new element is created with that prefix
		and namespace <code>namespaceURI</code>, and the prefix's namespace
		is declared on the element.

		@param	doc Document to create new element with.
		@param	namespaceURI Mamespace URI to use for element.
		@param	localName Local name part of element.
		@return New element, namespace-qualified.
	*/
	public Element createElementByExpandedName(Document doc,
		String namespaceURI, String localName) {
		if (localName == null) throw new IllegalArgumentException("localName is null");
		String autoPrefix = "jh" + UUID.generate().toString().substring(3,7);
		String qname = autoPrefix + ":" + localName;
		Element elt = createElementNS(doc, namespaceURI, qname);
		setNamespace(elt, autoPrefix, namespaceURI);
		return elt;
	}
/*----------------------------------------------------------------------*
 |																	    |
 |							XML Tree Operations							|
 |																	    |
 *----------------------------------------------------------------------*/
	/**	List in-scope namespaces.

		<p>List the in-scope namespace declarations of a node, including
		the default namespace (under the <code>null</code> key, mapped to
		<code>""</code> if not declared).
		
		@param	src Element node to start lookup from.
		@return <code>Map</code> mapping prefixes to URIs, e.g.,
		<code>Map["foo"]</code> returns the URI for prefix "foo",
		<code>null</code> if no prefix is specified, or <code>null</code> if a
		binding cannot be found.
	*/
	public Map getInScopeNamespaces(Element src) {
		Map m = new HashMap();
		while (src != null) {
			NamedNodeMap nm = src.getAttributes();
			for (int i = 0; i < nm.getLength(); i++) {
				Attr attr = (Attr)nm.item(i);
				String prefix,name = attr.getNodeName();
				if (name.startsWith("xmlns")) {
					if (name.length() == 5)
						prefix = null;
					else if (name.charAt(5) == ':')
						prefix = name.substring(6);
					else
						continue;
					if (!m.containsKey(prefix))
						m.put(prefix, attr.getNodeValue());
				}
			}
			Node parent = src.getParentNode();
			if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE)
				src = (Element)parent;
			else
				src = null;
		}
		if (!m.containsKey(null)) m.put(null, "");
        return m;
	}

	/**	Transfer in-scope namespace declarations.

		<p>Transfer all in-scope namespace declarations from a source element
		to a destination element.  If the destination element's parent
		already has a declaration for a prefix, then no new declaration
		is created (because duplicate declarations are illegal).  If
		a prefix is a the destination parent scope, then a prefix is mapped
		to a new URI, remapping from the source element value is declared
		on the destination element.
		
		@param	dest Element to declare namespaces on.
		@param	src Element to get namespace definitions from.
	*/
	public void transferInScopeNamespaces(Element dest, Element src) {
		Map srcNamespaces = getInScopeNamespaces(src);
		transferNamespaces(dest, srcNamespaces);
	 }

	/**	Delcare namespaces based on a given URI map.

		<p>Declare namespaces on a destination element to match a given
		URI map.  Namespaces are added or removed as necessary (to
		remove overhanging effects of prior settings).
		
		@param	dest Element to declare namespaces on.
		@param	srcNamespaces Map to lookup source namespace definitions from.
	*/
	public void transferNamespaces(Element dest, Map srcNamespaces) {
		// get destination's parent's in-scope namespaces
		Node destParent = dest.getParentNode();
		Map destNamespaces;
		if (destParent.getNodeType() == Node.ELEMENT_NODE) {
			destNamespaces = getInScopeNamespaces((Element)destParent);
		} else {
			destNamespaces = new HashMap();
			destNamespaces.put(null, "");
		}

		dest.getOwnerDocument();

		// copy the source prefix mappings to the destination
		for (Iterator it = srcNamespaces.entrySet().iterator();
			it.hasNext(); ) {
			Map.Entry e = (Map.Entry)it.next();
			String key = (String)e.getKey();
			String attrName = (key == null) ? "xmlns" : "xmlns:" + key;
			String srcValue = (String)e.getValue();
			String destValue = (String)destNamespaces.get(key);

			// delete prior values, removing any overhang
			dest.removeAttribute(attrName);

			// check if destination is similar enough to source
			if (destValue != null && srcValue.equals(destValue)) {
				// no need to declare again
				continue;
			}

			// truncate any empty string values to null
			if (srcValue.length() == 0) srcValue = null;

			// create declaration
			setNamespace(dest, key, srcValue);
		}
	}

	/**	Clone an element and add it to a tree.

		<p>This function imports an element, and marks it's namespaces as
		declared.
		
		@param	src Element within a foreign document to import.
		@param	dest Node to import <code>elt</code> to.
		@return Copy of <code>elt</code> that is bound to
		<code>dest's</code> document, and is a child of <code>dest</code>.
	*/
	public Element graft(Node dest, Element src) {
		Document doc = document(dest);
		Element copy = (Element)doc.importNode(src, true);
		dest.appendChild(copy);
		transferInScopeNamespaces(copy, src);
		return copy;
	}

	/**	Import all child nodes of a node not associated with the current
		document.

		<p>For each child node of <code>srcParent</code>, import it to
		<code>dest's</code> document.  If an element node, set it's namespace,
		else import as-is.

		@param	dest Destination node to import children to.
		@param	srcParent Source node whose children are to be imported.
	*/
	public void graftChildren(Node dest, Node srcParent) {
		Document doc = document(dest);
		for (Node src = srcParent.getFirstChild(); src != null;
			src = src.getNextSibling()) {
			if (src.getNodeType() == Node.ELEMENT_NODE) {
				graft(dest, (Element)src);
			} else {
				Node copy = doc.importNode(src, true);
				dest.appendChild(copy);
			}
		}
	}

	/**	Move an element to a new parent.

		<p>This function saves the element's in-scope prefix mappings,
		removes it from its old parent, appends it to <code>dest</code>,
		and then redeclares the saved prefix mappings on the element so
		that mappings not in effect in the new context are supplied
		explicitly.

		@param	dest Node to move <code>src</code> to.
		@param	src Element to move.
		@exception	IllegalArgumentException if <code>src's</code> parent
				is not an element.
	*/
	public void transplant(Node dest, Element src) {
		Node srcParent = src.getParentNode();
		if (srcParent.getNodeType() != Node.ELEMENT_NODE)
			throw new IllegalArgumentException("can't move the top element");
		Map srcNamespaces = getInScopeNamespaces(src);
		srcParent.removeChild(src);
		dest.appendChild(src);
		transferNamespaces(src, srcNamespaces);
	}

	/**	Delete all child nodes of a node.

		@param	parent Node to remove all children from.
	*/
	public void removeAllChildren(Node parent) {
		while (true) {
			Node n = parent.getLastChild();
			if (n == null) break;
			parent.removeChild(n);
		}
	}
/*----------------------------------------------------------------------*
 |																	    |
 |							ID Attribute Lookup							|
 |																	    |
 *----------------------------------------------------------------------*/
	/**	Find an element containing a desired ID.

		<p>This method finds the first element containing an attribute
        whose value is a given ID string.

        @param  doc Document to search for ID in.
        @param  id ID value lookup.
        @param  resolver Discriminator for identifying ID attributes.
        @return Element with ID value, or <code>null</code> if none found.
    */
	public Element findID(Document doc, String id,
        IDDiscriminator resolver) {
        Element elem = doc.getDocumentElement();
        if (elem == null) return null;
        return findID(elem, id, resolver);
    }
    
    /**	Find an element containing a desired ID at and descendent of an
        element.

		<p>This method finds the first element containing an attribute
        whose value is a given ID string.

        @param  elem Element to search for ID in.
        @param  id ID value lookup.
        @param  resolver Discriminator for identifying ID attributes.
        @return Element with ID value, or <code>null</code> if none found.
    */
	private Element findID(Element elem, String id,
        IDDiscriminator resolver) {
        String name;
        String uri;

        // check if we have a match
        NamedNodeMap attrs = elem.getAttributes();
        if (attrs != null) {
            int len = attrs.getLength();
            for (int i = 0; i < len; i++) {
                Node attr = attrs.item(i);
                name = getLocalName(attr);
                uri = getNamespaceURI(attr);
                if (!resolver.isIDAttribute(elem, uri, name)) continue;
                if (!id.equals(attr.getNodeValue())) continue;
                return elem;
            }
        }
        for (elem = firstElementChild(elem); elem != null;
            elem = nextElementSibling(elem)) {
            Element found = findID(elem, id, resolver);
            if (found != null) return found;
        }
        return null;
    }
/*----------------------------------------------------------------------*
 |																	    |
 |						XML Date/Time Operations						|
 |																	    |
 *----------------------------------------------------------------------*/
    private static TimeZone tzUTC = TimeZone.getTimeZone("UTC");
	private static DateFormat dfISOZ = 
	    new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'");
    static {
        dfISOZ.setTimeZone(tzUTC);
    }

    /**	Format a <code>Date</code> using <code>SimpleDateFormat</code>.

		<p>This function formats a date using the pattern
		<code>yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'</code>, and time zone "UTC".

        @param  date Date to format.
        @return Formatted <code>Date</code>.
    */
	public String formatISODate(Date date) {
        synchronized (dfISOZ) {
            return dfISOZ.format(date);
        }
	}

    /**	Format a <code>Date</code> using <code>SimpleDateFormat</code>.

		<p>This function formats a date using the pattern
		<code>yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'</code>, and time zone
        "UTC".

        @param  date Date to format represented as an offset from January 1,
        1970, 00:00:00 UTC.
        @return Formatted <code>Date</code>.
    */
	public String formatISODate(long date) {
        return formatISODate(new Date(date));
	}

    /**	Parse date string into a <code>Date</code>.

		<p>This function parses a date using the pattern
		<code>yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'</code>, and time zone
        "UTC".

        @param  date String representation of date.
        @return <code>Date</code> object representing <code>date</code>,
        or <code>null</code> if a parsing error occurs.
    */
	public Date parseISODate(String date) {
        try {
            synchronized (dfISOZ) {
                return dfISOZ.parse(date);
            }
	    } catch (ParseException ex) {
            return null;
        }
	}
}
