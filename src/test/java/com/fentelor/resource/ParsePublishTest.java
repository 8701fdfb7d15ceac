/*
 * Exercises the ParsePublish command-line program and two publishing paths. The first test pipes
 * XML through ParsePublish.main by swapping System.in and System.out. It then reparses the
 * captured bytes and requires a tree equal to parsing the source directly. Next it publishes in
 * formats 1 to 3 and checks that each keeps the escaped ampersand in a prefixed attribute. The
 * second test builds a tree with DOMWriteCursor and checks where publish places the namespace
 * declarations.
 */
package com.fentelor.resource;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import org.junit.Test;
import org.w3c.dom.Document;

import com.fentelor.domutil.DOMWriteCursor;

public class ParsePublishTest {

    /**
     * The fixture has a prefixed root, a default namespace, a prefix declared only on a child,
     * entity references, non-ASCII text, a comment and an empty element.
     */
    static final String XML = "<a:r xmlns:a=\"urn:a\" xmlns=\"urn:d\" id=\"1\">\n"
        + " <c xmlns:b=\"urn:b\" b:x=\"1 &amp; 2\">Gr\u00fc\u00dfe &lt;&gt;</c><!--n--><e/>\n</a:r>";

    @Test
    public void parsePublishKeepsTheDocument() throws Exception {
        InputStream oldIn = System.in;
        PrintStream oldOut = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(XML.getBytes("UTF-8")));
        System.setOut(new PrintStream(buf, true));
        try {
            ParsePublish.main(new String[0]);
        } finally {
            System.setIn(oldIn);
            System.setOut(oldOut);
        }
        XMLResource xml = ResourceFactory.getXMLResource();
        Document in = xml.parseXML(new StringReader(XML), false);
        Document out = xml.parseXML(new ByteArrayInputStream(buf.toByteArray()), false);
        // The captured output is the assertion message, so a failure shows exactly what
        // ParsePublish printed.
        assertTrue(buf.toString("UTF-8"), in.isEqualNode(out));
        for (int format = 1; format < 4; format++) {
            StringWriter w = new StringWriter();
            xml.publish(in, w, format);
            // Each format from 1 to 3 must keep the attribute value escaped as &amp; with its b
            // prefix intact.
            assertTrue(w.toString(), w.toString().contains("b:x=\"1 &amp; 2\""));
        }
    }

    @Test
    public void cursorPublishDeclaresNamespaces() throws Exception {
        DOMWriteCursor doc = new DOMWriteCursor();
        DOMWriteCursor root = doc.addUnder("urn:x", "x", "root");
        root.addUnder("urn:y", "y", "kid").setText("hi");
        String text = doc.publish(true);
        Document back = ResourceFactory.getXMLResource().parseXML(new StringReader(text));
        assertEquals("urn:y", back.getDocumentElement().getFirstChild().getNamespaceURI());
        // The expected text puts the child on its own line, indented four spaces, carrying its own
        // xmlns:y declaration rather than one hoisted to the root.
        assertTrue(text, text.contains("\n    <y:kid xmlns:y=\"urn:y\">hi</y:kid>"));
    }
}
