/*
 * Serializes a DOM node by running a fresh JAXP identity Transformer into a StreamResult that is
 * fixed at construction, over either a byte stream or a character writer. Compactness is fixed per
 * instance, and HTML output can be switched on with setHTML before print is called. A whole
 * Document keeps its DOCTYPE when that has a system id, while any other node is written without an
 * XML declaration.
 */
package com.fentelor.resource;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;

/**
 * Writes a DOM node as XML (or HTML) text, compact or indented.
 * Streams get UTF-8; the target is flushed, never closed.
 */
class GenericDOMWriter {

    private final StreamResult result;
    /**
     * Exactly one of out and writer is non-null, depending on which constructor ran, and print
     * flushes whichever one is set.
     */
    private final OutputStream out;
    private final Writer writer;
    private final boolean compact;
    private boolean html;

    GenericDOMWriter(OutputStream out, boolean compact) {
	this.result = new StreamResult(out);
	this.out = out;
	this.writer = null;
	this.compact = compact;
    }

    GenericDOMWriter(Writer writer, boolean compact) {
	this.result = new StreamResult(writer);
	this.out = null;
	this.writer = writer;
	this.compact = compact;
    }

    void setHTML(boolean html) {
	this.html = html;
    }

    void print(Node node) throws IOException {
	try {
	    // A new factory and transformer are created on every call, so an instance keeps no
	    // transformer state between prints.
	    Transformer t = TransformerFactory.newInstance().newTransformer();
	    t.setOutputProperty(OutputKeys.METHOD, html ? "html" : "xml");
	    t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	    t.setOutputProperty(OutputKeys.INDENT, compact ? "no" : "yes");
	    if (node instanceof Document) {
		DocumentType docType = ((Document) node).getDoctype();
		// The public id is written only alongside a system id, because the DOCTYPE is output only
		// when the system id is present.
		if (docType != null && docType.getSystemId() != null) {
		    t.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, docType.getSystemId());
		    if (docType.getPublicId() != null) {
			t.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, docType.getPublicId());
		    }
		}
	    } else {
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
	    }
	    t.transform(new DOMSource(node), result);
	} catch (TransformerException e) {
	    // Only the transformer's message is carried into the IOException.
	    throw new IOException(e.getMessage());
	}
	if (out != null) out.flush();
	if (writer != null) writer.flush();
    }
}
