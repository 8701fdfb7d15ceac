/*
 * Interactive check of the XPath evaluator. main loads example.xml from the working directory,
 * prints it back as pretty-printed markup, and then reads expressions from standard input one line
 * at a time. Each line is echoed, evaluated with XPathAPI.evaluate against the loaded document,
 * and the result's toString is printed.
 */
package com.prinenex.xpath;

import com.fentelor.resource.ResourceFactory;
import com.fentelor.resource.XMLResource;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.StringWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TestParser {
static Document         themap;
static Element          element;
public static void main(String[] args) throws Exception {
    themap = readMap("example.xml");
    element = themap.getDocumentElement();
    String xml = createMarkup(element);
    System.out.println(xml);
    LineNumberReader in = new LineNumberReader(new InputStreamReader(System.in));
    while (true) {
        System.out.print("Enter expression: ");
        System.out.flush();
        String s = in.readLine();
        // readLine returns null at end of input, which is the only way out of the loop.
        if (s == null) {
            break;
            }
        System.out.println(s);
        System.out.flush();
        System.out.println(XPathAPI.evaluate(s, themap, null).toString());
        }
    }

static String createMarkup(Element doc) throws IOException {
    StringWriter        cache = new StringWriter();
    ResourceFactory.getXMLResource().publish(doc, cache, XMLResource.FORMAT_PRETTY_XML);
    return cache.toString();
    }

static Document readMap(String file) throws IOException {
    FileReader  reader = new FileReader(file);
    try {
        return ResourceFactory.getXMLResource().parseXML(reader);
        }
    finally {
        // The reader is closed even when parsing throws.
        reader.close();
        }
    }

}
