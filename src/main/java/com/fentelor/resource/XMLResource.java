/*
 * Declares the XML services used by the package: creating and parsing DOM documents, with optional
 * validation; copying a node into another owner document; obtaining a SAX parser; publishing
 * documents or nodes as text to streams or writers in a chosen format; and converting nodes to and
 * from byte streams or DataOutput and DataInput. ResourceFactory returns a shared instance of one
 * implementation.
 */
package com.fentelor.resource;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.Parser;

public interface XMLResource {
  static final int FORMAT_DEFAULT = 0;

  /**
   * FORMAT_DEFAULT and FORMAT_COMPACT_XML are both 0, so an implementation cannot tell them apart.
   */
  static final int FORMAT_COMPACT_XML = 0;
  static final int FORMAT_PRETTY_XML = 1;
  static final int FORMAT_COMPACT_HTML = 2;
  static final int FORMAT_PRETTY_HTML = 3;

  Document createDocument();

  Node cloneWithOwner(
                      Document creator,
                      Node n,
                      boolean recurse);

  Document parseXML(Reader in)
    throws IOException;

  Document parseXML(InputStream in)
    throws IOException;

  Document parseXML(Reader in, boolean validate)
    throws IOException;

  Document parseXML(InputStream in, boolean validate)
    throws IOException;

  Parser getSAXParser() throws IOException;

  void publish(Document d, OutputStream out) 
      throws IOException;

  void publish(Document d, Writer out) 
      throws IOException;

  void publish(Node d, OutputStream out) 
      throws IOException;
  
  void publish(Node d, Writer out) 
      throws IOException;

  void publish(Document d, OutputStream out, int format) 
      throws IOException;

  void publish(Document d, Writer out, int format) 
      throws IOException;

  void publish(Node d, OutputStream out, int format) 
      throws IOException;
  
  void publish(Node d, Writer out, int format) 
      throws IOException;

  void serialize(Node n, OutputStream out) throws IOException;
  void serialize(Node n, DataOutput out) throws IOException;

  Node deSerialize(InputStream in) throws IOException;
  Node deSerialize(DataInput in) throws IOException;

  InputStream getSerializationStream(Node n) throws IOException;
}
