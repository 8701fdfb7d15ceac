/*
 * Prints debugging dumps to stderr and finds elements in the XML Signature namespace below a given
 * node. Both finders query descendants with an XPath expression built from the local name, and
 * resolve its "dsig" prefix through a namespace binding set on a throwaway element.
 */
package com.fentelor.digsig.util;

import com.prinenex.xpath.XPathAPI;
import com.fentelor.digsig.encode.EncodingHelper;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.resource.XMLResource;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Dump information to stderr and find XML Signature nodes
 */
public class Helper {

  /**
   * When true, each finder prints its search and the start node, which is then cast to Element.
   */
  private static boolean DEBUG=false;

  /**
   * Errors from publishing are printed rather than thrown, so a dump never stops the caller.
   */
  public static void dump(String title,Element e) {
    System.err.println(">---"+title+"--------------------------");
    System.err.println("Element=["+e+"]");
    XMLResource xmlResource = ResourceFactory.getXMLResource();
    try {
      xmlResource.publish(e,System.err,XMLResource.FORMAT_PRETTY_XML);
    } catch (Exception ex) {
      System.err.println(ex);
    }
    System.err.println("<-----------------------------");
  }

  public static void dump(String title, Node e) {
    System.err.println(">---"+title+"--------------------------");
    System.err.println("Node=["+e+"]");
    System.err.println(title);
    XMLResource xmlResource = ResourceFactory.getXMLResource();
    try {
      xmlResource.publish(e,System.err,XMLResource.FORMAT_PRETTY_XML);
    } catch (Exception ex) {
      System.err.println(ex);
    }
    System.err.println("<-----------------------------");
  }

  /**
   * The bytes are printed as whatever text EncodingHelper.encode produces for mode 1.
   */
  public static void dump(String title, byte[] data) {
    System.err.println(">---"+title+"--------------------------");
    try {
        System.err.println(EncodingHelper.encode(data, 1));
    } catch(Exception e) {
        System.out.println(e);
    }
    System.err.println("<-----------------------------");
  }

  public static Node findNode(Node node, String localName) {
    if (DEBUG) {
      System.err.println(">>fn-----------------------------");
      dump("Search for "+localName,(Element)node);
    }
    
    // getInstance must run before setNamespace, because it fills the static DOMOperations field
    // that DOMHelper delegates to.
    DOMHelper dom = DOMHelper.getInstance();
    // This element only carries the prefix binding that resolves "dsig" in the expression.
    // Matching therefore goes by namespace URI, whatever prefix the searched document uses.
    Element e = ResourceFactory.getXMLResource().createDocument().createElementNS(null, "foo");
    dom.setNamespace(e,"dsig","http://www.w3.org/2000/09/xmldsig#");
    // ".//" searches the descendants of node, not node itself; "Reference" gives
    // ".//dsig:Reference".
    Node foundNode = XPathAPI.evaluateToNode(".//dsig:"+localName,node,e);
    if (DEBUG) {
      System.err.println("Result: "+foundNode);
      System.err.println("<<-----------------------------");
    }
    return foundNode;
  }

  public static NodeList findNodeList(Node node, String localName) {
    if (DEBUG) {
      System.err.println(">>fnl-----------------------------");
      dump("Search for "+localName,(Element)node);
    }
    
    DOMHelper dom = DOMHelper.getInstance();
    Element e = ResourceFactory.getXMLResource().createDocument().createElementNS(null, "foo");
    dom.setNamespace(e,"dsig","http://www.w3.org/2000/09/xmldsig#");
    // All matching descendants are wanted here, so evaluate's result is cast to NodeList.
    NodeList foundList = (NodeList)XPathAPI.evaluate(".//dsig:"+localName,node,e);
    if (DEBUG) {
      System.err.println("Result: "+foundList);
      System.err.println("<<-----------------------------");
    }
    return foundList;
  }

}
