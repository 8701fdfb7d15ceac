/*
 * Tests the evaluate helpers of XPathAPI, with prefixes resolved either from the namespace
 * declarations of a scope element or from the prefix map of an XPath object. It also checks
 * DOMCursor movement along a prefixed path.
 */
package com.prinenex.xpath;

import static org.junit.Assert.*;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.xpath.XPath;
import com.prinenex.xpath.util.NodeSet;

import java.io.StringReader;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class XPathAPITest {

    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    static final String XML = "<d:doc xmlns:d='urn:d'><d:e Id='v'>5</d:e><d:e> 7 </d:e><e>9</e></d:doc>";

    @Test
    public void prefixesComeFromTheScopeElement() throws Exception {
        Document doc = parse(XML);
        // The scope comes from another document, and only its q to urn:d declaration matters. q
        // therefore matches the d: elements but never the unprefixed e.
        Element scope = parse("<s xmlns:q='urn:d'/>").getDocumentElement();
        assertEquals(2, ((NodeSet) XPathAPI.evaluate("q:doc/q:e", doc, scope)).size());
        assertEquals(" 7 ", XPathAPI.evaluateToString("/q:doc/q:e[2]", doc, scope));
        // 5 plus the trimmed ' 7 ' gives 12. The e holding 9 is in no namespace, so it is not a
        // q:e.
        assertEquals(12, XPathAPI.evaluateToDouble("sum(//q:e)", doc, scope), 0);
        assertTrue(XPathAPI.evaluateToBoolean("//q:e/@Id = 'v'", doc, scope));
        assertEquals("9", XPathAPI.evaluateToNode("/*/e", doc, scope).getTextContent());
        assertNull(XPathAPI.evaluateToNode("//q:none", doc, scope));
    }

    @Test
    public void xpathObjectBringsPrefixMapAndId() throws Exception {
        Document doc = parse(XML);
        // id('v') picks the first d:e. Its following d:e sibling holds ' 7 ', which converts to 7.
        XPath xp = new XPath("id('v')/following-sibling::x:e", new String[] {"x", "urn:d"});
        assertEquals(7, XPathAPI.evaluateToDouble(xp, doc), 0);
        assertEquals("5", XPathAPI.evaluateToString(XPath.fromID("v"), doc));
    }

    @Test
    public void cursorMovesByPrefixedPath() throws Exception {
        DOMCursor c = new DOMCursor(parse("<p:r xmlns:p='urn:p'><p:a><p:b/><p:b n='2'/></p:a></p:r>"));
        assertTrue(c.moveToXPath(new XPath("p:a[1]/p:b[2]", new String[] {"p", "urn:p"})));
        assertEquals("2", c.getElement().getAttribute("n"));
        // There is no second p:a, so the move fails and returns false.
        assertFalse(c.moveToXPath(new XPath("p:a[2]", new String[] {"p", "urn:p"})));
    }
}
