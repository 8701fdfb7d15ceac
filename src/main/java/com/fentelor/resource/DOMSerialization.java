package com.fentelor.resource;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**	Serializes DOM objects to byte streams.
 	Should be backward-compatible with older
	versions, but (so far) only writes new version.
*/
class DOMSerialization {
	public DOMSerialization() {}

	/**	Serializes a DOM (Document or Element) to a stream.
	 *
	 * Note that for a serialization to replicate exactly
	 * on deserialization, the node must be a Document or
	 * Element that is a "root" of the parse tree (no parent).
	 *
	 * @param dom the DOM object
	 * @param out the stream
	 */
	public void serialize(Node dom, OutputStream out) throws IOException
	{
		new DOMSerializationV3().serialize(dom, out);
	}

	/**	Serializes a DOM (Document or Element) to a DataOutput stream.
	 *
	 * Note that for a serialization to replicate exactly
	 * on deserialization, the node must be a Document or
	 * Element that is a "root" of the parse tree (no parent).
	 *
	 * @param dom the DOM object
	 * @param out the stream
	 */
	public void serialize(Node dom, DataOutput out) throws IOException
	{
		new DOMSerializationV3().serialize(dom, out);
	}

	/**	Deserializes a DOM (Document or Element) previously
	 * serialized by this class.
	 *
	 * @param in a stream containing a deerialized instance of the class
	 * @return a Document or Element matching the deserialized stream
	 */
	public Node deSerialize(InputStream in) throws IOException
	{
		return deSerialize((DataInput)new DataInputStream(in));
	}

	/**	Deserializes a DOM (Document or Element) previously
	 * serialized by this class.
	 *
	 * @param in a stream containing a deerialized instance of the class
	 * @return a Document or Element matching the deserialized stream
	 */
	public Node deSerialize(DataInput in) throws IOException
	{
		Node out;
		int ver = in.readInt();

		switch (ver)
		{
		case 1:
			out = fixNode(new DOMSerializationV1().deSerialize(in));
			break;

		case 2:
			out = fixNode(new DOMSerializationV2().deSerialize(in));
			break;

		case 3:
			out = new DOMSerializationV3().deSerialize(in);
			break;

		default:
			throw new IOException
				("Unrecognized DOMSerialization version number " + ver);
		}

		return out;
	}

	/** Get a stream for reading the serialization of the given node.
 */
	public InputStream getSerializationStream(Node node) throws IOException
	{
		return new DOMSerializationV3().getSerializationStream(node);
	}
/*----------------------------------------------------------------------*
 |																		|
 |							Internal Helper Methods							|
 |																		|
 *----------------------------------------------------------------------*/
	private IOException otherThreadException = null;
	private static final boolean USE_PIPES = false;

	/** Rebuild a node by publishing it as XML and parsing the result
		again.
	*/
	private Node fixNode(Node node) throws IOException
	{
		XMLResource xmlres = ResourceFactory.getXMLResource();
		CharArrayWriter caw = new CharArrayWriter();
		xmlres.publish(node, caw);
		CharArrayReader car = new CharArrayReader(caw.toCharArray());
		Document fixed = xmlres.parseXML(car);
		switch (node.getNodeType())
		{
		case Node.ELEMENT_NODE:
			return fixed.getDocumentElement();
		case Node.DOCUMENT_NODE:
			return fixed;
		}

		throw new IOException
			("fixNode: don't know how to fix node type " + node.getNodeType());
	}
}
