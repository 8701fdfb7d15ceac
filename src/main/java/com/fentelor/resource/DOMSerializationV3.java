/*
 * Writes a DOM node and its subtree as a stream of binary records, and rebuilds a tree from such
 * records. serialize walks the tree recursively in pre-order. It gives each node the next value of
 * nextidx and writes its type, its index and its parent's index, followed by strings for that
 * type. SerializationInputStream produces the same records lazily, one node per fetchData call.
 * deSerializeNode reads one record, creates the node in the document stored under index 0 and
 * attaches it to the parent already built under its index, so every parent's record must come
 * before its children's.
 */
package com.fentelor.resource;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Notation;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

// Serializes and de-serializes DOM trees in a compact binary format,
// tagged with the format version.
class DOMSerializationV3 {
	/**
	 * Written as the first int of a serialized stream, both by serialize and by the
	 * SerializationInputStream constructor.
	 */
	public static final int VERSION = 3;
	/**
	 * Supplies the namespace URIs written for element and attribute records.
	 */
	final static DOMOperations ops= DOMOperations.getInstance();
	
	/**
	 * Shared counter for node indices. serialize and getSerializationStream reset it to 0, and the
	 * stream's fetchData advances it on its owner, so two serializations on one instance would
	 * draw from the same counter.
	 */
	int nextidx = 0;

	// parent index written for the document that wraps a node that is not a document
	static final int FAKE_DOCUMENT_PARENT = -2;

	/**
	 * Set when the document record is read: true when its parent index is FAKE_DOCUMENT_PARENT,
	 * which makes deSerialize return the wrapped node at index 1 instead of the document.
	 */
	private boolean fakeDocument = false;

    
	public DOMSerializationV3() {}
	
	public void serialize(Node dom, OutputStream out) throws IOException {
		DataOutput dos = new DataOutputStream(out);
		serialize(dom,dos);
	}
	
	/**
	 * The root gets parent index -1. writeShort(-1) emits two 0xFF bytes; the reader stops at the
	 * first one, which it reads as type -1, and leaves the second unread.
	 */
	public void serialize(Node dom, DataOutput out) throws IOException {
		nextidx = 0;
		out.writeInt(VERSION);
		serializeNode(-1, dom, out);
		out.writeShort(-1);
	}
	
	public Node deSerialize(InputStream in) throws IOException {
		DataInput din = new DataInputStream(in);
		return deSerialize(din);
	}
	
	/**
	 * Maps each record's node index to the node built for it. The loop ends when deSerializeNode
	 * returns a negative value, which happens at a negative type byte or at end of stream.
	 */
	public Node deSerialize(DataInput input) throws IOException {
		Hashtable accumulator = new Hashtable();
		
		while (deSerializeNode(input, accumulator) >= 0) {}
		
		if (fakeDocument) {
			return (Node)accumulator.get(new Integer(1));
		} else {
			return (Document) accumulator.get(new Integer(0));
		}
	}
	
	/**
	 * Parents are found by the index they were written with. An index not yet seen means the
	 * records are out of order, and this is reported as an IOException.
	 */
	private Node getParent(Hashtable nodes, int parentidx) throws IOException {
		Node parent = (Node) nodes.get(new Integer(parentidx));
		if (parent == null) {
			throw(new IOException("Unknown parent node index " + parentidx));
		}
		return parent;
	}
	
	/**
	 * Returns -1 when the stream ends before a type byte, the type itself when it is negative, and
	 * 0 otherwise. An end of stream inside a record propagates as EOFException. Type values the
	 * switch does not handle are read only up to their two indices and create no node.
	 */
	private short deSerializeNode(DataInput input, Hashtable nodes) throws IOException {
		short type;
		try {
			type = (short)input.readByte();
		} catch (EOFException eof) {
			return (short)-1;
		}
		
		if (type < 0) return type;
		
		int nodeidx = input.readInt();
		int parentidx = input.readInt();
		
		if (nodeidx < 0) {
			throw(new IOException("Invalid node index " + nodeidx));
		}
		Integer key = new Integer(nodeidx);
		
		// Index 0 is kept for the document so that every later record can find it.
		if (nodeidx == 0) {
			if (type != Node.DOCUMENT_NODE) {
				throw(new IOException("Stream must begin with document element"));
			}
		}
		
		// Records other than the document need index 0 to have been read already, since doc stays
		// null until then.
		Document doc=null;
		if (nodes.size() > 0)
			doc = (Document)nodes.get(new Integer(0));
		
		Node node;
		String namespaceURI;
		DocumentType docType;
		DOMImplementation domImpl;
		CDATASection cdat;
		Text tx;
		EntityReference ref;
		Comment comt;
		
		switch (type) {
		case Node.DOCUMENT_NODE:
			doc = ResourceFactory.getXMLResource().createDocument();
			fakeDocument = parentidx == FAKE_DOCUMENT_PARENT;
			nodes.put(key, doc);
			break;
			
		case Node.DOCUMENT_TYPE_NODE:
			// A DocumentType can only be given when a document is created. The whole document is
			// replaced below, so nodes created earlier would belong to the old one; hence the
			// check that the document has no children yet.
			if (doc != null && doc.getFirstChild() != null) {
				throw(new IOException("DocumentType not first child of Document"));
			}
			String qualifiedName = readString(input);

			String publicId = readString(input);
			String systemId = readString(input);
			
			domImpl = doc.getImplementation();
			docType = domImpl.createDocumentType(
				qualifiedName, publicId, systemId);
			
			// createDocument needs a root element name, so "dummy" is created and removed at once,
			// leaving a document that holds only the doctype.
			doc = domImpl.createDocument(null, "dummy", docType);
			doc.removeChild(doc.getDocumentElement());
			// Replaces the first document so that later records are created in the one carrying
			// the doctype.
			nodes.put(new Integer(0), doc);
			break;
			
		case Node.ELEMENT_NODE:
			namespaceURI = readString(input);
			String qname = readString(input);

			Element el = doc.createElementNS(namespaceURI, qname);
			nodes.put(key, el);
			
			node = getParent(nodes, parentidx);
			node.appendChild(el);
			break;
			
		case Node.ATTRIBUTE_NODE:
			namespaceURI=readString(input);
			qname = readString(input);
		    String value = readString(input);
		    Attr attr = null;
		    
		    try {
			 attr = doc.createAttributeNS(namespaceURI, qname);
		    } catch (DOMException ex) {
				// The namespace URI and name are printed to standard error before rethrowing, so
				// the failing pair can be seen.
				System.err.println(new StringBuffer().
						append("URI=").append(namespaceURI).append(
							   ", qname=").append(qname).toString());
				throw ex;
		    }
		    attr.setValue(value);
		    nodes.put(key, attr);
		    
			// Attributes are written right after their element, with the element's index as
			// parent; setAttributeNodeNS attaches them by namespace and local name.
			Node nd = getParent(nodes, parentidx);
			
		    if(nd instanceof Element) {
				((Element)nd).setAttributeNodeNS(attr);
		    } else {
				nd.appendChild(attr);
			}
	    break;
			
		case Node.TEXT_NODE:
			value = readString(input);
			tx = doc.createTextNode(value);
			nodes.put(key, tx);
			
			node = getParent(nodes, parentidx);
			// Text under a parent that is not an element is registered but not attached; the text
			// child of an attribute, for example, is carried by the attribute's value string
			// instead.
			if (node instanceof Element)
			    node.appendChild(tx);
			break;
			
		case Node.CDATA_SECTION_NODE:
			value = readString(input);
			cdat = doc.createCDATASection(value);
			nodes.put(key, cdat);
			
			node = getParent(nodes, parentidx);
			node.appendChild(cdat);
			break;
			
		case Node.ENTITY_REFERENCE_NODE:
			String name = readString(input);
			ref = doc.createEntityReference(name);
			nodes.put(key, ref);
			
			node = getParent(nodes, parentidx);
			node.appendChild(ref);			
			break;
			
		case Node.ENTITY_NODE:
			throw(new IOException("Document Entities currently unsupported in serialized DOMs"));
		case Node.PROCESSING_INSTRUCTION_NODE:
			// written as data first, then target
			String data = readString(input);
			String target = readString(input);
			ProcessingInstruction pi = doc.createProcessingInstruction(target, data);
			
			nodes.put(key, pi);
			
			node = getParent(nodes, parentidx);
			node.appendChild(pi);
			
			break;
			
		case Node.COMMENT_NODE:
			value = readString(input);
			
			comt = doc.createComment(value);
			nodes.put(key, comt);
			
			node = getParent(nodes, parentidx);
			node.appendChild(comt);
			break;
			
		case Node.NOTATION_NODE:
			throw(new IOException("Notations currently unsupported in serialized DOMs"));
		case Node.DOCUMENT_FRAGMENT_NODE:
			throw(new IOException("Document Fragment in deserialized DOM ??? "));
		}
		
		return 0;
	}
	
	/**
	 * Pre-order recursion: first this node, then every attribute with this node's index as parent,
	 * then each child in sibling order. Each visit takes an index even when serializeSingleNode
	 * writes nothing for it, so indices can have gaps.
	 */
	private void serializeNode(int parentidx, Node dom, DataOutput out) throws IOException {
		int myidx = nextidx++;
		short type = dom.getNodeType();
		
		// Example: serializing a lone Element writes a document record with index 0 and parent -2,
		// then the element with index 1 and parent 0.
		if (myidx == 0 && type != Node.DOCUMENT_NODE) {
			/* Adopt Orphan Node into new document */
			/* Treat parent as 0, self as 1         */         
			out.writeByte(Node.DOCUMENT_NODE);
			out.writeInt(myidx);
			out.writeInt(FAKE_DOCUMENT_PARENT);
			parentidx = myidx;
			myidx = nextidx++;      
		}
		
		serializeSingleNode( myidx, parentidx, dom, out );
		
		NamedNodeMap attrs = dom.getAttributes();
		
		if (attrs != null) {
			int sz = attrs.getLength();
			for (int i=0; i<sz; i++) {
				Node node =attrs.item(i);
				serializeNode(myidx, node, out);   
			}
		}
		
		for (Node child = dom.getFirstChild(); child != null; 
			child = child.getNextSibling()) {
			serializeNode(myidx, child, out);
			
		}
	}
	
	/**
	 * Writes the header (type byte, own index, parent index) and then the strings for that type,
	 * in the order deSerializeNode reads them.
	 */
	private void serializeSingleNode(int myidx, int parentidx, Node dom, DataOutput out) throws IOException {
		// Text under an attribute is already carried by that attribute's value string, which is
		// why such text is skipped below.
		short type = dom.getNodeType();
		
		// skip text that is not inside an element
		if( type == dom.TEXT_NODE && (dom.getParentNode() == null || dom.getParentNode().getNodeType() != dom.ELEMENT_NODE)) return;
		
		out.writeByte(type);
		out.writeInt(myidx);
		out.writeInt(parentidx);
		
		switch (type) {
		case Node.DOCUMENT_NODE:
			break;
			
		case Node.DOCUMENT_TYPE_NODE:
			DocumentType docType = (DocumentType) dom;
			writeString(docType.getName(), out);
			writeString(docType.getPublicId(), out);
			writeString(docType.getSystemId(), out);
			break;
			
		case Node.ELEMENT_NODE:
			// Qualified node names are written, matching the qualified names that createElementNS
			// and createAttributeNS take on reading.
			writeString(ops.getNamespaceURI(dom), out);
			writeString(dom.getNodeName(), out);
			break;
			
		case Node.ATTRIBUTE_NODE:
			writeString(ops.getNamespaceURI(dom), out);
			writeString(dom.getNodeName(), out);
			writeString(dom.getNodeValue(), out);
			break;
			
		case Node.TEXT_NODE:
			writeString(dom.getNodeValue(), out);
			break;
			
		case Node.CDATA_SECTION_NODE:
			writeString(dom.getNodeValue(), out);
			break;
			
		case Node.ENTITY_REFERENCE_NODE:
			writeString(dom.getNodeName(), out);
			break;
			
		case Node.ENTITY_NODE:
			throw(new IOException("Document Entities currently unsupported in serialized DOMs"));
		case Node.PROCESSING_INSTRUCTION_NODE:
			// Data comes before target, the order in which deSerializeNode reads them.
			writeString(((ProcessingInstruction)dom).getData(), out);
			writeString(((ProcessingInstruction)dom).getTarget(), out);
			
			break;
			
		case Node.COMMENT_NODE:
			writeString(dom.getNodeValue(), out);
			break;
			
		case Node.NOTATION_NODE:
			writeString(((Notation)dom).getPublicId(), out);
			writeString(((Notation)dom).getSystemId(), out);
			break;
			
		case Node.DOCUMENT_FRAGMENT_NODE:
			throw(new IOException("Document Fragment in serialized DOM ??? "));
		}
	}
	
	private boolean whitespace( String text ) {
		
		if( text.trim().length() == 0 ) {
			return true;
		} else {
			return false;
		}
		
	}
	
	public InputStream getSerializationStream(Node node) throws IOException {
		nextidx = 0;
		return new SerializationInputStream(this,node);
	}
	
	/**
	 * Each string starts with a tag byte: -1 for null, 0 for empty, 1 for a single writeUTF, and 2
	 * for a chunked string.
	 */
	private void writeString(String s, DataOutput out) throws IOException {
		if (s == null) {
			out.writeByte(-1);
		} else if ( s.length() == 0) {
			out.writeByte(0);
		} else if (s.length() > 65535 / 3 && utfLength(s) > 65535) {
			// too long for one writeUTF: its length in chars, then pieces that each fit
			out.writeByte(2);
			// writeUTF holds at most 65535 encoded bytes, and a char takes at most 3, so strings
			// up to 21845 chars always fit; utfLength is only computed for longer ones. Example:
			// 30000 chars of 3 bytes each give 90000 bytes, so tag 2 is written with 30000, then
			// pieces of 21845 and 8155 chars.
			out.writeInt(s.length());
			// Splitting inside a surrogate pair does no harm, because writeUTF encodes each char
			// separately.
			for (int i = 0; i < s.length(); i += 65535 / 3) {
				out.writeUTF(s.substring(i, Math.min(s.length(), i + 65535 / 3)));
			}
		} else {
			out.writeByte(1);
			out.writeUTF(s);
		}
	}
	
	// the number of bytes writeUTF gives the string
	private static int utfLength(String s) {
		int n = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Same rule as writeUTF: U+0001 to U+007F take 1 byte, U+0000 and U+0080 to U+07FF
			// take 2, and everything above takes 3.
			n += (c >= 0x0001 && c <= 0x007F) ? 1 : (c > 0x07FF) ? 3 : 2;
		}
		return n;
	}
	
	/**
	 * Mirrors writeString: any negative tag reads as null, and any positive tag other than 2 is
	 * read as a single readUTF.
	 */
	private String readString(DataInput in) throws IOException {
		byte b = in.readByte();
		
		if (b < 0) {
			return null;
		} else if (b == 0) {
			return "";
		} else if (b == 2) {
			StringBuffer buf = new StringBuffer();
			// Reads pieces until the char count written before them is reached; a count of 0 or
			// less reads no pieces.
			for (int n = in.readInt(); buf.length() < n; ) {
				buf.append(in.readUTF());
			}
			return buf.toString();
		} else {
			return in.readUTF();
		}
	}
	
	/**
	 * Gives the same record stream as serialize, but one node at a time, walking the tree
	 * iteratively with an explicit stack of parent indices. It is passed to serializeSingleNode as
	 * the DataOutput, so records are written into this stream itself.
	 */
	static class SerializationInputStream extends PollingInputStream {
	
		Node top;
		Node next;
		/**
		 * Indices of the ancestors whose children are being emitted; the top of the stack is the
		 * parent index of the next node.
		 */
		Stack parentIdx;
		private final DOMSerializationV3 owner;
		
		public SerializationInputStream(DOMSerializationV3 owner,Node dom) throws IOException {
			super();
			this.owner = owner;
			top = null;
			next = null;
			parentIdx = null;
			
			top = dom;
			next = dom;
			
			parentIdx = new Stack();
			// The same version header that serialize writes.
			writeInt(VERSION);
		}
		
		/**
		 * Emits the record for next and for all of its attributes (through the recursive
		 * serializeNode), then moves next to the following node in pre-order. Returns 1 while
		 * nodes remain and -1 once the walk is over; unlike serialize, it writes no -1 end marker.
		 */
		synchronized int fetchData() throws IOException {
			if (next == null) return -1;
			
			Node node;
		
			int myidx = owner.nextidx++;
			int parentidx;

			if (parentIdx.size() == 0) {
				parentidx = -1;
			} else {
				parentidx = ((Integer)parentIdx.peek()).intValue();
			}
			
			short type = next.getNodeType();
			
			// The same synthetic document as in serializeNode. Its index 0 is pushed so that it
			// stays on the stack as the wrapped root's parent.
			if (myidx == 0 && type != Node.DOCUMENT_NODE) {
				/* Adopt Orphan Node into new document */
				/* Treat parent as 0, self as 1         */         
				writeByte(Node.DOCUMENT_NODE);
				writeInt(myidx);
				writeInt(FAKE_DOCUMENT_PARENT);
				parentidx = myidx;
				parentIdx.push(new Integer(parentidx));
				myidx = owner.nextidx++;      
			}
			
			owner.serializeSingleNode(myidx, parentidx, next, this);
            
			NamedNodeMap attrs = next.getAttributes();
			
			if (attrs != null) {
				int sz = attrs.getLength();
				for (int i=0; i<sz; i++) {
					node =attrs.item(i);
					owner.serializeNode(myidx, node, this);
				}
			}

			Node scan = next.getFirstChild();
			
			// Pushing before descending makes myidx the parent of the first child and of its
			// siblings.
			if (scan != null) {
				parentIdx.push(new Integer(myidx));
				next = scan;
				return 1;
			} else if (next == top) {
				next = null;
				return -1;
			} else {
				scan = next;
				// Climbs while the current node is the last sibling, popping one index per level,
				// and ends the walk on reaching top. Example: with top T holding only a, and a
				// holding only c, the call for c pops a's index, climbs to a, pops T's index and
				// reaches T.
				while (true) {
					if (scan.getNextSibling() == null) {
						parentIdx.pop();
						scan = scan.getParentNode();
						if (scan == top) {
							next = null;
							break;
						} else continue;
					}
					
					next = scan.getNextSibling();
					return 1;
				}
				
				return -1;
			}
		}   
	}
}
