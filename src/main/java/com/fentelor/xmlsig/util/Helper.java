/*
 * Debugging and lookup utilities for XML signature processing. The dump methods print a framed
 * block to standard error: a header with the caller object and title, then either the node
 * pretty-printed through the XML resource or a byte array encoded by EncodingHelper. findNode and
 * findNodeList run XPath queries for elements in the XML signature namespace. They resolve the
 * "dsig" prefix through a throwaway element that carries the namespace declaration. findNode
 * searches the whole document holding the start node, while findNodeList searches only below it.
 */
package com.fentelor.xmlsig.util;

import com.prinenex.xpath.XPathAPI;
import com.fentelor.digsig.encode.EncodingHelper;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.resource.XMLResource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Helper
{
    /**
     * Not final, but only read here; when true, both find methods trace their input and result to
     * standard error.
     */
    private static boolean DEBUG = false;

    public static void    showHere()
    {
        System.err.println(">---showhere--------------------------");
        // Throwing and catching at once is what produces a stack trace showing where showHere was
        // called from.
        try { throw new Exception(); }
        catch (Exception e) { e.printStackTrace(); }
        System.err.println("<---showhere--------------------------");
    }
    public static void    dump(String title, Element e)
    { dump(null, title, e); }
    /**
     * whence is concatenated as is, so the overloads that pass null print "null" in the header.
     */
    public static void    dump(Object whence, String title, Element e)
    {
        System.err.println(">-" + whence + "--" + title + "---");
        System.err.println("Element=[" + e + "]");
        XMLResource xml = ResourceFactory.getXMLResource();
        // A publishing failure is printed and swallowed, so the closing line is still written.
        try { xml.publish(e, System.err, XMLResource.FORMAT_PRETTY_XML); } catch (Exception ex) {System.err.println(ex);}
        System.err.println("<-----------------------------");
    }
    public static void    dump(String title, Node n)
    { dump(null, title, n); }
    public static void    dump(Object whence, String title, Node n)
    {
        System.err.println(">-" + whence + "--" + title + "---");
        System.err.println("Node=[" + n + "]");
        XMLResource xml = ResourceFactory.getXMLResource();
        try { xml.publish(n, System.err, XMLResource.FORMAT_PRETTY_XML); } catch (Exception ex) {System.err.println(ex);}
        System.err.println("<-----------------------------");
    }
    public static void    dump(String title, byte[] b)
    { dump(null, title, b); }
    public static void    dump(Object whence, String title, byte[] b)
    {
        System.err.println(">-" + whence + "--" + title + "---");
        try {
            System.err.println(EncodingHelper.encode(b, 1));
        } catch (Exception e) {System.out.println(e); }
        System.err.println("<-----------------------------");
    }
    public static Node findNode(Node startNode, String elementName)
    {
        Node n;
        if (DEBUG) {
            System.err.println(">>fn-----------------------------");
            dump("Search for " + elementName, (Element)startNode);
        }

        com.fentelor.digsig.util.DOMHelper ops = com.fentelor.digsig.util.DOMHelper.getInstance();

        // set up a foo element, to provide the "dsig" prefix mapping to the dsig namespace
        Document doc = ResourceFactory.getXMLResource().createDocument();
        // The scope element is never attached to its document; only its namespace declarations
        // matter to the query.
        Element xPathScope = doc.createElementNS(null, "foo");
        ops.setNamespace(xPathScope, "dsig", "http://www.w3.org/2000/09/xmldsig#");

        // find the asked-for node anywhere in the startNode's document
        n = XPathAPI.evaluateToNode("//dsig:" + elementName, startNode, xPathScope);
        if (DEBUG) {
            System.err.println("Result: " + n);
            System.err.println("<<-----------------------------");
        }
        return n;
    }
    public static NodeList findNodeList(Node startNode, String elementName)
    {
        NodeList nl;
        if (DEBUG) {
            System.err.println(">>fnl-----------------------------");
            dump("Search for " + elementName, (Element)startNode);
        }

        com.fentelor.digsig.util.DOMHelper ops = com.fentelor.digsig.util.DOMHelper.getInstance();

        // set up a foo element, to provide the "dsig" prefix mapping to the dsig namespace
        Document doc = ResourceFactory.getXMLResource().createDocument();
        Element xPathScope = doc.createElementNS(null, "foo");
        ops.setNamespace(xPathScope, "dsig", "http://www.w3.org/2000/09/xmldsig#");

        // find the asked-for nodes, which should descend from the startNode
        nl = (NodeList) XPathAPI.evaluate(".//dsig:" + elementName, startNode, xPathScope);
        if (DEBUG) {
            System.err.println("Result: " + nl);
            System.err.println("<<-----------------------------");
        }
        return nl;
    }
}
