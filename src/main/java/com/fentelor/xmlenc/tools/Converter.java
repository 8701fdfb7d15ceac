package com.fentelor.xmlenc.tools;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.resource.DOMOperations;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.resource.XMLResource;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Turns XML into the strings that are encrypted, and decrypted strings
 * back into XML.
 */
public class Converter {

    private Converter() {
    }

    /**
     * The element with its content, carrying the namespace declarations it
     * inherits, so that the string parses alone.
     */
    public static String xmlElementToString(Element e) {
        XMLResource xml = ResourceFactory.getXMLResource();
        return publish(DOMOperations.getInstance().graft(xml.createDocument(), e));
    }

    /**
     * The content of the element (children only).
     */
    public static String xmlContentToString(Element e) {
        StringBuffer sb = new StringBuffer();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                sb.append(xmlElementToString((Element) n));
            } else {
                sb.append(publish(n));
            }
        }
        return sb.toString();
    }

    public static String xmlToString(Element e) {
        return xmlElementToString(e);
    }

    /**
     * Replaces the element at the cursor with the element in <code>s</code>.
     */
    public static void stringToXmlElement(String s, DOMWriteCursor wc)
        throws ConversionException {
        wc.copyOver(new DOMCursor(parse(s)));
    }

    /**
     * Replaces the content of the parent of the element at the cursor with
     * the content in <code>s</code>.
     */
    public static void stringToXmlContent(String s, DOMWriteCursor wc)
        throws ConversionException {
        Document parsed = parse("<x>" + s + "</x>");
        wc.moveToParent();
        wc.clear();
        DOMOperations.getInstance().graftChildren(wc.getElement(), parsed.getDocumentElement());
    }

    private static Document parse(String s) throws ConversionException {
        try {
            return ResourceFactory.getXMLResource().parseXML(new StringReader(s), false);
        } catch (IOException e) {
            throw new ConversionException(e.toString());
        }
    }

    private static String publish(Node n) {
        StringWriter w = new StringWriter();
        try {
            ResourceFactory.getXMLResource().publish(n, w);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.toString());
        }
        return w.toString();
    }
}
