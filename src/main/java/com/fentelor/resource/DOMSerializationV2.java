/*
 * Uses the same node-record scheme as DOMSerializationV1 with a more compact layout: the type is
 * one byte, only the strings a given node type needs are written, and a wrapped non-document node
 * is flagged by a document record whose parent index is FAKE_DOCUMENT_PARENT rather than by a
 * name. Records go out in preorder (node, then attributes, then children), so the reader always
 * finds a parent already built in its index vector. Besides the recursive serialize path,
 * getSerializationStream returns a SerializationInputStream that writes the same records one node
 * per fetchData call. It shares nextidx and the per-type writing of serializeSingleNode with its
 * owner.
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
import java.util.Stack;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Notation;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

class DOMSerializationV2 {
    /**
     * Written first by serialize and by SerializationInputStream's constructor; deSerialize
     * expects its input positioned after it.
     */
    public static final int VERSION = 2;

    /**
     * Shared with SerializationInputStream, which advances it through its owner; serialize and
     * getSerializationStream reset it to 0.
     */
    int nextidx = 0;

    // parent index written for the document that wraps a node that is not a document
    static final int FAKE_DOCUMENT_PARENT = -2;

    private boolean fakeDocument = false;

    public DOMSerializationV2() {
    }

    public void serialize(final Node dom, final OutputStream out) throws IOException {
        DataOutput dos = new DataOutputStream(out);
        serialize(dom, dos);
    }

    /**
     * For an Element a with attribute x and child b this writes: a document byte with index 0 and
     * parent -2; a as 1 under 0 with its name; x as 2 under 1 with name and value; b as 3 under 1;
     * then short -1. The reader stops at the first byte of that short, which reads back as -1.
     */
    public void serialize(final Node dom, final DataOutput out) throws IOException {
        nextidx = 0;
        out.writeInt(VERSION);
        serializeNode(-1, dom, out);
        out.writeShort(-1);

    }

    public Node deSerialize(final InputStream in) throws IOException {
        DataInput din = new DataInputStream(in);
        return deSerialize(din);
    }

    /**
     * A wrapped node is taken from index 1 because the placeholder document always holds index 0.
     */
    public Node deSerialize(final DataInput input) throws IOException {
        Vector accumulator = new Vector();
        while (deSerializeNode(input, accumulator) >= 0)
            ;
        if (fakeDocument) {
            return (Node) accumulator.elementAt(1);
        } else {
            return (Document) accumulator.elementAt(0);
        }
    }

    /**
     * The type is read as a signed byte, so a byte of 0xFF ends reading; end of input before a
     * type also ends it, so a stream needs no end marker.
     */
    private short deSerializeNode(final DataInput input, final Vector nodes) throws IOException {
        short type;
        try {
            type = (short) input.readByte();
        } catch (EOFException eof) {
            return -1;
        }
        if (type < 0) {
            return type;
        }
        int nodeidx = input.readInt();
        int parentidx = input.readInt();
        if (nodeidx < 0 || nodeidx == Integer.MAX_VALUE) {
            throw new IOException("Invalid node index " + nodeidx);
        }
        if (nodes.size() <= nodeidx) {
            nodes.setSize(nodeidx + 1);
        }
        if (nodeidx == 0 && type != Node.DOCUMENT_NODE) {
            throw new IOException("Stream must begin with document element");
        }
        Document doc = null;
        if (nodes.size() > 0) {
            doc = (Document) nodes.elementAt(0);
        }
        if (type != Node.DOCUMENT_NODE
                && (doc == null || parentidx < 0 || parentidx >= nodes.size() || nodes.elementAt(parentidx) == null)) {
            throw new IOException("Invalid parent index " + parentidx);
        }
        String name;
        Element el;
        Text tx;
        CDATASection cdat;
        Comment comt;
        String value;
        Node node;
        EntityReference ref;
        ProcessingInstruction pi;
        Attr attr;
        Node nd;
        // Each case reads exactly the strings serializeSingleNode wrote for that type; reading a
        // different count would misalign every later record.
        switch (type) {
            case Node.ELEMENT_NODE:
                name = readString(input);
                el = doc.createElement(name);
                nodes.setElementAt(el, nodeidx);
                node = (Node) nodes.elementAt(parentidx);
                node.appendChild(el);
                break;
            case Node.ATTRIBUTE_NODE:
                name = readString(input);
                value = readString(input);
                attr = doc.createAttribute(name);
                attr.setValue(value);
                nodes.setElementAt(attr, nodeidx);
                nd = (Node) nodes.elementAt(parentidx);
                if (nd instanceof Element) {
                    ((Element) nd).setAttributeNode(attr);
                } else {
                    nd.appendChild(attr);
                }
                break;
            // Text under a non-element parent is stored but not attached, as in the V1 reader.
            case Node.TEXT_NODE:
                value = readString(input);
                tx = doc.createTextNode(value);
                nodes.setElementAt(tx, nodeidx);
                node = (Node) nodes.elementAt(parentidx);
                if (node instanceof Element) {
                    node.appendChild(tx);
                }
                break;
            case Node.CDATA_SECTION_NODE:
                value = readString(input);
                cdat = doc.createCDATASection(value);
                nodes.setElementAt(cdat, nodeidx);
                node = (Node) nodes.elementAt(parentidx);
                node.appendChild(cdat);

                break;
            case Node.ENTITY_REFERENCE_NODE:
                name = readString(input);
                ref = doc.createEntityReference(name);
                nodes.setElementAt(ref, nodeidx);
                node = (Node) nodes.elementAt(parentidx);
                node.appendChild(ref);
                break;
            case Node.ENTITY_NODE:
                throw new IOException("Document Entities currently unsupported in serialized DOMs");

            case Node.PROCESSING_INSTRUCTION_NODE:
                name = readString(input);
                value = readString(input);
                // the stream holds the data first, then the target
                pi = doc.createProcessingInstruction(value, name);
                nodes.setElementAt(pi, nodeidx);
                node = (Node) nodes.elementAt(parentidx);
                node.appendChild(pi);
                break;
            case Node.COMMENT_NODE:
                value = readString(input);
                comt = doc.createComment(value);
                nodes.setElementAt(comt, nodeidx);
                node = (Node) nodes.elementAt(parentidx);
                node.appendChild(comt);
                break;
            case Node.DOCUMENT_NODE:
                doc = ResourceFactory.getXMLResource().createDocument();
                // The writer uses -2 only for the placeholder; a real document record carries -1,
                // from serialize or from an empty parent stack in fetchData.
                fakeDocument = parentidx == FAKE_DOCUMENT_PARENT;
                nodes.setElementAt(doc, nodeidx);
                break;
            case Node.DOCUMENT_TYPE_NODE:
                throw new IOException("Document Type currently unsupported in serialized DOMs");

            case Node.DOCUMENT_FRAGMENT_NODE:
                throw new IOException("Document Fragment in deserialized DOM ??? ");

            case Node.NOTATION_NODE:
                throw new IOException("Notations currently unsupported in serialized DOMs");

        }
        return 0;
    }


    /**
     * When the first node is not a Document, a placeholder record takes index 0 with parent -2 and
     * no strings, and the node moves to index 1 under it.
     */
    private void serializeNode(int parentidx, final Node dom, final DataOutput out) throws IOException {
        int myidx = nextidx++;
        short type = dom.getNodeType();
        if (myidx == 0 && type != Node.DOCUMENT_NODE) {
            out.writeByte(Node.DOCUMENT_NODE);
            out.writeInt(myidx);
            out.writeInt(FAKE_DOCUMENT_PARENT);
            parentidx = myidx;
            myidx = nextidx++;
        }

        serializeSingleNode(myidx, parentidx, dom, out);

        NamedNodeMap attrs = dom.getAttributes();
        if (attrs != null) {
            int sz = attrs.getLength();
            for (int i = 0; i < sz; i++) {
                serializeNode(myidx, attrs.item(i), out);
            }
        }
        for (Node child = dom.getFirstChild(); child != null; child = child.getNextSibling()) {
            serializeNode(myidx, child, out);
        }
    }

    /**
     * Writes the type, index and parent header, then the strings the reader expects for that type;
     * document records get no strings, and the document-type, entity and fragment cases throw
     * after the header has gone out.
     */
    private void serializeSingleNode(int myidx, int parentidx, final Node dom, final DataOutput out) throws IOException {
        short type = dom.getNodeType();

        if (type == Node.TEXT_NODE && (dom.getParentNode() == null || dom.getParentNode().getNodeType() != Node.ELEMENT_NODE)) {
            // text outside of an element is not written
            return;
        }

        // writeByte keeps only the low eight bits, which is enough for the DOM node-type constants
        // 1 through 12.
        out.writeByte(type);
        out.writeInt(myidx);
        out.writeInt(parentidx);

        // do any special writes for specific node types........
        switch (type) {
            case Node.DOCUMENT_TYPE_NODE:
                throw new IOException("Document Type currently unsupported in serialized DOMs");

            case Node.ATTRIBUTE_NODE:
                writeString(dom.getNodeName(), out);
                writeString(dom.getNodeValue(), out);
                break;
            case Node.ELEMENT_NODE:
            case Node.ENTITY_REFERENCE_NODE:
                writeString(dom.getNodeName(), out);
                break;
            case Node.CDATA_SECTION_NODE:
            case Node.TEXT_NODE:
            case Node.COMMENT_NODE:
                writeString(dom.getNodeValue(), out);
                break;

            case Node.ENTITY_NODE:
                throw new IOException("Document Entities currently unsupported in serialized DOMs");
            case Node.DOCUMENT_FRAGMENT_NODE:
                throw new IOException("Document Fragment in serialized DOM ??? ");

            case Node.NOTATION_NODE:
                writeString(((Notation) dom).getPublicId(), out);
                writeString(((Notation) dom).getSystemId(), out);
                break;
            // Data then target; the reader reads them into name and value and swaps them back for
            // createProcessingInstruction.
            case Node.PROCESSING_INSTRUCTION_NODE:
                writeString(((ProcessingInstruction) dom).getData(), out);
                writeString(((ProcessingInstruction) dom).getTarget(), out);
                break;
        }
    }

    private boolean whitespace(final String text) {

        if(text.trim().length() == 0) {

            return true;
        }
        return false;
    }

    /**
     * Resets the shared counter so the stream's first record gets index 0; the stream and any
     * serialize call on the same instance advance the same nextidx.
     */
    public InputStream getSerializationStream(Node node) throws IOException{
        nextidx = 0;
        return new SerializationInputStream(this, node);
    }

    private void writeString(final String s, final DataOutput out) throws IOException {
        if (s == null) {
            out.writeByte(-1);
            return;
        }
        if (s.length() == 0) {
            out.writeByte(0);
            return;
        }
        out.writeByte(1);
        out.writeUTF(s);
    }

    private String readString(final DataInput in) throws IOException {
        byte b = in.readByte();
        if (b < 0) {
            return null;
        }
        if (b == 0) {
            return "";
        }
        return in.readUTF();
    }

    /**
     * Produces serialized bytes on demand: each fetchData call writes one node's record and its
     * attributes into this stream, then advances next in document order. The stream is passed to
     * the owner's writing methods in place of a DataOutput.
     */
    static class SerializationInputStream extends PollingInputStream{

        /**
         * Root of the walk; the traversal never moves to its siblings or above it.
         */
        Node top;
        Node next;
        /**
         * Stack of Integer indices of the nodes whose children are being written; its top is the
         * parent index of the current node.
         */
        Stack parentIdx;
        private final DOMSerializationV2 owner;
        public SerializationInputStream(DOMSerializationV2 owner, Node dom) throws IOException {
            this.owner = owner;
            top = null;
            next = null;
            parentIdx = null;
            top = dom;
            next = dom;
            parentIdx = new Stack();
            // The version int is written at construction, ahead of any node record, as serialize
            // does.
            writeInt(DOMSerializationV2.VERSION);
        }



        /**
         * Returns 1 while nodes remain and -1 once the walk is done, without writing an end
         * marker. Attributes are written recursively in the same call as their element, while
         * children are left for later calls.
         */
        synchronized int fetchData() throws IOException {

            if(next == null) {

                return -1;
            }
            int parentidx;
            int myidx = owner.nextidx++;
            if(parentIdx.size() == 0) {

                parentidx = -1;
            } else {
                parentidx = ((Integer)parentIdx.peek()).intValue();
            }
            short type = next.getNodeType();
            // The placeholder's index 0 is pushed so the wrapped node gets parent 0; it stays on
            // the stack afterwards, since the climb below stops at top.
            if (myidx == 0 && type != Node.DOCUMENT_NODE) {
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
                for (int i = 0; i < sz; i++) {
                   owner.serializeNode(myidx, attrs.item(i), this);
                }
            }
            // Descends: this node's index becomes the parent index for its first child, which the
            // next call writes.
            Node scan = next.getFirstChild();
            if(scan != null) {
                
                parentIdx.push(new Integer(myidx));

                next = scan;
                return 1;
            }
            // A top with no children ends the walk here, so siblings of top are never written.
            if(next == top) {

                next = null;
                return -1;
            }
            // Climbs: at a node with a next sibling it continues there under the same parent;
            // otherwise it pops the finished level and moves to the parent, stopping on reaching
            // top. For example, after top a's last child b, the pop removes a's index and scan
            // becomes a, ending the walk.
            scan = next;
            do {
                if(scan.getNextSibling() != null) {
                    next = scan.getNextSibling();
                    return 1;
                }else {

                    parentIdx.pop();
                    scan = scan.getParentNode();
                }
            } while(scan != top) ;

            next = null;
            return -1;
        }
    }
}
