/*
 * Provides XML services through JAXP: parsing text into DOM documents, creating empty documents,
 * importing nodes, and writing documents or nodes as XML or HTML through GenericDOMWriter. Binary
 * serialization is delegated to a new DOMSerialization on each call. Parsers come from a stack
 * used as a pool: getBuilder pops one or configures a new one, and the parse methods push it back
 * in a finally block. With normalize set, parsing merges adjacent text and then drops text nodes
 * that hold only whitespace.
 */
package com.fentelor.resource;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.EmptyStackException;
import java.util.Hashtable;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;

class JaxpXmlResource implements XMLResource {

    Stack parsers = new Stack();
    /**
     * Maps an entity name, with its trailing semicolon, to the character it stands for; filled
     * from XML_CONTROL_CHARS_PAIRS in the static block.
     */
    final static Hashtable XML_CONTROL_CHARS = new Hashtable();
    final static String [][] XML_CONTROL_CHARS_PAIRS = {
	{"amp;","&"},
	{"lt;","<"},
	{"gt;",">"}
    };

    static {
	for (int i=0; i<XML_CONTROL_CHARS_PAIRS.length; i++) {
	    XML_CONTROL_CHARS.put(XML_CONTROL_CHARS_PAIRS[i][0],
				  XML_CONTROL_CHARS_PAIRS[i][1]);
	}
    }
    
    public JaxpXmlResource() {}


    /**
     * Returns a pooled builder when the stack holds one. Otherwise it builds one that is
     * namespace-aware, non-validating and expands entity references. Returns null if the factory
     * cannot meet that configuration, and throws UnsupportedOperationException if the builder is
     * still not namespace aware.
     */
    private DocumentBuilder getBuilder() {
	DocumentBuilder db=null;

	try {
	    db = (DocumentBuilder) parsers.pop();
	} catch (EmptyStackException ese) {
	    try {
		DocumentBuilderFactory dbf =DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setValidating(false);
		dbf.setExpandEntityReferences(true);
		db = dbf.newDocumentBuilder();

		if (!db.isNamespaceAware()) {
		    String s = "JAXP XML engine is not namespace aware";
		    throw(new UnsupportedOperationException(s));
		}

		// external entities resolve to empty content
		db.setEntityResolver( new EntityResolver() {
		    public InputSource resolveEntity(String publicId, 
						     String systemId) {
			return new InputSource(new StringReader(""));
		    }
		});
	    } catch (ParserConfigurationException pce) {
		db = null;
	    }
	}

	return db;
    }

    /**
     * Puts a builder back for reuse by the next getBuilder call.
     */
    private synchronized void releaseBuilder(DocumentBuilder builder) {
	parsers.push(builder);
    }

    public Document createDocument(){
	DocumentBuilder builder = getBuilder();
	return builder.newDocument();
    }

    public Node cloneWithOwner(Document doc, Node copySource, boolean deep) {
	return doc.importNode(copySource, deep);
    }
    
    public Document parseXML(InputStream is) throws IOException {
	return parseXML(is, true);
    }

    public Document parseXML(InputStream is, boolean normalize) throws IOException {
	DocumentBuilder builder = getBuilder();
		
	try {
	    Document ret =  builder.parse(new InputSource(is));
			
	    // normalize() on the root element first merges adjacent text nodes, so fixTextNodes sees
	    // each run of text as one node and removes it only if the whole run is whitespace.
	    if (normalize) {
		ret.getDocumentElement().normalize();
		fixTextNodes(ret);
	    }
			
	    return ret;
	} catch (SAXException sa) {
	    // Only the SAXException's message is carried over into the IOException.
	    throw(new IOException(sa.getMessage()));
	} finally {
	    // The builder goes back to the pool whether parsing succeeded or failed; a null builder is
	    // not pooled.
	    if (builder != null ) releaseBuilder(builder);
	}
    }

    public Document parseXML(Reader reader) throws IOException {
	return parseXML(reader, true);
    }

    public Document parseXML(Reader reader, boolean normalize) throws IOException {
	DocumentBuilder builder = getBuilder();
		
	try {
	    Document ret =  builder.parse(new InputSource(reader));
			
	    if (normalize) {
		ret.getDocumentElement().normalize();
		fixTextNodes(ret);
	    }
			
	    return ret;
	} catch (SAXException sa) {
	    throw(new IOException(sa.getMessage()));
	} finally {
	    if (builder != null ) releaseBuilder(builder);
	}
    }

    /**
     * Removes every text node below node whose value trims to empty; CDATA sections have their own
     * node type and are kept. Children are visited from last to first because a removal shifts the
     * live NodeList. With children [a, ws, b], b is visited at 2, ws is removed at 1, and a keeps
     * index 0.
     */
    private void fixTextNodes(Node node) {
	if (node.getNodeType() == Node.TEXT_NODE) {
	    String value = node.getNodeValue();
			
	    if (value.trim().length() == 0) {
		node.getParentNode().removeChild(node);
		return;
	    }
	} 
	   
	NodeList children = node.getChildNodes();
	   
	if (children != null) {
	    int len = children.getLength();
	    for (int i=len-1;i>=0;i--) {
		fixTextNodes(children.item(i));
	    }
	}
    }

    /**
     * No SAX parser is provided; always returns null.
     */
    public Parser getSAXParser() throws IOException {
	return null;
    }


    public void publish(Document doc, OutputStream out) throws IOException {
	// Passes true for the flag that the format overloads compute as compact.
	GenericDOMWriter publisher = new GenericDOMWriter(out,true);
	publisher.print(doc);
    }

    public void publish(Document doc, Writer writer) throws IOException {
	GenericDOMWriter publisher = new GenericDOMWriter(writer,true);
	publisher.print(doc);
    }

    public void publish(Node doc, OutputStream out) throws IOException {
	GenericDOMWriter publisher = new GenericDOMWriter(out,true);
	publisher.print(doc);

    }

    public void publish(Node doc, Writer writer) throws IOException {
	GenericDOMWriter publisher = new GenericDOMWriter(writer,true);
	publisher.print(doc);
    }

    public void publish(Document doc, OutputStream out, int format) 
	    throws IOException {
	// Both compact formats set compact and both HTML formats set HTML; any other format value
	// gives output that is neither compact nor HTML.
	boolean compact = (format == FORMAT_COMPACT_XML || 
			   format == FORMAT_COMPACT_HTML);
	GenericDOMWriter publisher = new GenericDOMWriter(out, compact);
	if (format == FORMAT_COMPACT_HTML || format == FORMAT_PRETTY_HTML) {
	    publisher.setHTML(true);
	}
	publisher.print(doc);
    }

    public void publish(Document doc, Writer writer, int format) 
	    throws IOException {
	boolean compact = (format == FORMAT_COMPACT_XML || 
			   format == FORMAT_COMPACT_HTML);
	GenericDOMWriter publisher = new GenericDOMWriter(writer, compact);
	if (format == FORMAT_COMPACT_HTML || format == FORMAT_PRETTY_HTML) {
	    publisher.setHTML(true);
	}
	publisher.print(doc);
    }

    public void publish(Node doc, OutputStream out, int format) 
	    throws IOException {
	boolean compact = (format == FORMAT_COMPACT_XML || 
			   format == FORMAT_COMPACT_HTML);
	GenericDOMWriter publisher = new GenericDOMWriter(out, compact);
	if (format == FORMAT_COMPACT_HTML || format == FORMAT_PRETTY_HTML) {
	    publisher.setHTML(true);
	}
	publisher.print(doc);
    }

    public void publish(Node doc, Writer writer,  int format)
	    throws IOException {
	boolean compact = (format == FORMAT_COMPACT_XML || 
			   format == FORMAT_COMPACT_HTML);
	GenericDOMWriter publisher = new GenericDOMWriter(writer, compact);
	if (format == FORMAT_COMPACT_HTML || format == FORMAT_PRETTY_HTML) {
	    publisher.setHTML(true);
	}
	publisher.print(doc);

    }

    /**
     * Each call gets a fresh DOMSerialization, so nothing kept on an instance carries over between
     * calls.
     */
    public void serialize(Node node, OutputStream out) throws IOException {
	new DOMSerialization().serialize(node,out);
    }

    public void serialize(Node node, DataOutput writer) throws IOException {
	new DOMSerialization().serialize(node,writer);
    }

    public Node deSerialize(InputStream in) throws IOException {
	return new DOMSerialization().deSerialize(in);
    }

    public Node deSerialize(DataInput in) throws IOException {
	return new DOMSerialization().deSerialize(in);
    }

    public InputStream getSerializationStream(Node node) throws IOException {
	return new DOMSerialization().getSerializationStream(node);
    }
}
