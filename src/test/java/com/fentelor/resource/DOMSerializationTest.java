/*
 * Checks that XMLResource can turn a DOM node into bytes and read it back unchanged. It does this
 * in two ways: through an explicit output stream, and through the input stream that
 * getSerializationStream returns. roundTrip parses the text without validation and runs both
 * paths. It compares the document elements with isEqualNode and returns the copy from the byte
 * path, so callers can inspect nodes outside the root.
 */
package com.fentelor.resource;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DOMSerializationTest {

    static Document roundTrip(String text) throws Exception {
        XMLResource xml = ResourceFactory.getXMLResource();
        Document doc = xml.parseXML(new StringReader(text), false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        xml.serialize(doc, out);
        Document back = (Document) xml.deSerialize(new ByteArrayInputStream(out.toByteArray()));
        // isEqualNode compares only the root subtrees, so prologue nodes such as a doctype or a
        // leading comment are not covered by this check.
        assertTrue(doc.getDocumentElement().isEqualNode(back.getDocumentElement()));
        Document streamed = (Document) xml.deSerialize(xml.getSerializationStream(doc));
        assertTrue(doc.getDocumentElement().isEqualNode(streamed.getDocumentElement()));
        return back;
    }

    @Test
    public void serializeThenDeSerializeGivesTheSameTree() throws Exception {
        // The fixture combines a default and a prefixed namespace, a prefixed attribute, a
        // non-ASCII character, a processing instruction and a comment, all inside the root.
        roundTrip("<r xmlns=\"urn:d\" xmlns:p=\"urn:p\" p:a=\"v\"><p:c>t\u00e9xt</p:c><?pi x?><!--c--></r>");
        // The doctype and comment lie before the root, outside what roundTrip compares, so the
        // doctype's system id and the single root element are checked on the returned copy.
        Document back = roundTrip("<!DOCTYPE r SYSTEM \"r.dtd\"><!--c--><r><c>x</c></r>");
        assertEquals("r.dtd", back.getDoctype().getSystemId());
        assertEquals(1, back.getElementsByTagName("r").getLength());
        // The fixture is one text node of 40000 non-ASCII characters, to cover serialization of
        // large character data.
        roundTrip("<r>" + "\u00e9".repeat(40000) + "</r>");
    }

    @Test
    public void elementComesBackAsTheElement() throws Exception {
        XMLResource xml = ResourceFactory.getXMLResource();
        Element el = xml.parseXML(new StringReader("<r><c a=\"1\">x</c></r>"), false).getDocumentElement();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        xml.serialize(el, out);
        // A lone element is serialized here, and the result is compared to it directly, so
        // deSerialize must return an equal element rather than a wrapping document.
        assertTrue(el.isEqualNode(xml.deSerialize(new ByteArrayInputStream(out.toByteArray()))));
        assertTrue(el.isEqualNode(xml.deSerialize(xml.getSerializationStream(el))));
    }
}
