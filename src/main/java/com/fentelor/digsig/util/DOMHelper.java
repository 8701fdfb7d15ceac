package com.fentelor.digsig.util;

import com.fentelor.resource.DOMOperations;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A singleton class that simplifies DOMOperations() internal usage
 */
public class DOMHelper {

  static DOMHelper helper = new DOMHelper();
  static DOMOperations dom = null;

  /**
   * Get an DOM Helper instance
   * @return DOM Helper
   */
  public static DOMHelper getInstance() {
    dom = DOMOperations.getInstance();
    return helper;
  }
  
  private DOMHelper() {
  }
  
  /**
   * Get the element's first child element.
   * @param e The element to get the first child from.
   * @return The element's first child element node.
   */
  public Element firstElementChild( Node e ) {
    return dom.firstElementChild(e);
  }
  
  /**
   * Get the siblining element of e.
   * @param e The element to get the next sibling element of.
   * @return The element's next sibling, or null.
   */
  public  Element nextElementSibling( Node e ) {
    return dom.nextElementSibling(e);
  }
  /**
   * Create an Element in the XML Signature namespace with the prefix "d".
   * The element will have a local name based on subLocalName. 
   * @param doc Document for creating the new node.
   * @param subLocalName Local name for the new element
   * @return The element
   */
  public  Element createElem( Document doc, String subLocalName ) {
    Element elem = doc.createElementNS( "http://www.w3.org/2000/09/xmldsig#", "d:" + subLocalName );
    setNamespace(elem,"d","http://www.w3.org/2000/09/xmldsig#");
    return elem;
  }
  
  public  String getLocalName( Node n ) {
    return dom.getLocalName(n);
  }
  
  public void setNamespace(Element node, String prefix, String URI ) {
    dom.setNamespace(node,prefix,URI);
  }  
  /**
   * Append an element to the parent in the XML Signature
   * namespace with the prefix "dsig".
   * @param parent Your parent node.
   * @param elemLocalName Local name of the new element to append.
   * @return The appened element
   */
  public  Element appendElem( Node parent, String elemLocalName ) {
    
    return dom.appendElementByExpandedName(parent, "http://www.w3.org/2000/09/xmldsig#",
                                              "dsig",elemLocalName);
  }

 
  /**
   * Set an attribute on the element. The attribute's local name will
   * be attrLocalName.
   * @param element The element to set the attribute on.
   * @param attrLocalName The local name of the attribute
   * @param attrValue Value of the attribute
   */
  public  void appendAttr( Element element, String attrLocalName, String attrValue ) {
    dom.setAttributeByExpandedName(element,null,null, attrLocalName,attrValue);
  }  
 
}
