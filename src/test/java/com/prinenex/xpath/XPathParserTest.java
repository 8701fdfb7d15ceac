/*
 * Table-driven test of the XPath parser and evaluator. Each expression is evaluated against one
 * small document with the document element as context, and its result is turned into node names or
 * a string and compared. Malformed expressions must throw XPathException, a CDATA node must count
 * as text, and a union must leave the node-set of a bound variable as it was.
 */
package com.prinenex.xpath;

import static org.junit.Assert.*;

import com.prinenex.xpath.util.Coerce;
import com.prinenex.xpath.util.NodeSet;

import java.io.StringReader;
import java.util.Iterator;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XPathParserTest {

    /**
     * There are seven elements: r, two a, three b and p:c. descendant-or-self::node() over both a
     * also counts text nodes: a, t, b, 1, b, 2 plus a, b, 3, p:c gives 10. In the arithmetic row,
     * 2 * 3 is 6 and 4 div 2 mod 3 is 2, so 1 + 6 - 2 is 5.
     */
    static final String XML = "<r xmlns:p='urn:p'><a id='x'>t<b>1</b><b>2</b></a><!--c--><?pi d?>"
        + "<a id='y'><b>3</b><p:c/></a></r>";

    // expression, then its result: node names in document order, or the string value
    static final String[][] TABLE = {
        {"count(/descendant::*)", "7"},
        {"(//b)[2]/ancestor::*", "r a"},
        {"(//b)[1]/ancestor-or-self::*", "r a b"},
        {"string(/r/a[2]/attribute::id)", "y"},
        {"/r/child::node()", "a #comment pi a"},
        {"count(//a/descendant-or-self::node())", "10"},
        {"(//b)[1]/following::*", "b a b p:c"},
        {"sum((//b)[1]/following-sibling::b)", "2"},
        {"/r/namespace::*", "xmlns:p"},
        {"string(//p:c/parent::*/@id)", "y"},
        {"string(//p:c/preceding::b[1])", "3"},
        {"/r/a[2]/preceding-sibling::node()[1]", "pi"},
        {"//b/self::b[. > 1]", "b b"},
        {"name(//p:c/..) = name(/r/a/.)", "true"},
        {"/* | //p:* | //comment() | //processing-instruction('pi')", "r #comment pi p:c"},
        {"//a[@id='x']/text()", "#text"},
        {"1 + 2 * 3 - 4 div 2 mod 3", "5"},
        {"-(1 - 3.5)", "2.5"},
        {"1 < 2 and 2 >= 3 or 3 != 4 and //b > 2", "true"},
        {"1 = 2 or 2 <= 1 or 1 > 2", "false"},
        {"string((//b)[last()])", "3"},
        {"concat(substring('hello', 2, 3), count(//a), 0.25)", "ell20.25"},
    };

    @Test
    public void expressionsEvaluateAsWritten() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(XML)));
        for (int i = 0; i < TABLE.length; i++) {
            Object v = XPathAPI.evaluate(TABLE[i][0], doc, doc.getDocumentElement());
            String s = Coerce.toString(v);
            // A node-set is shown as node names in document order, so a comment appears as
            // #comment and the processing instruction by its target.
            if (v instanceof NodeSet) {
                s = "";
                for (Iterator it = ((NodeSet) v).iterator(); it.hasNext(); ) {
                    s += (s.length() > 0 ? " " : "") + ((Node) it.next()).getNodeName();
                }
            }
            assertEquals(TABLE[i][0], TABLE[i][1], s);
        }
        String[] bad = {"//b[", "bogus::b", "1 +", "/r/a)", "'open"};
        for (int i = 0; i < bad.length; i++) {
            try {
                // An unclosed predicate, an unknown axis, a missing operand, a stray parenthesis
                // and an open literal must each throw XPathException.
                XPathAPI.evaluate(bad[i], doc, null);
                fail(bad[i]);
            } catch (XPathException expected) {
            }
        }
    }

    @Test
    public void textTestSelectsCdataAndUnionLeavesVariableUntouched() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document cdata = f.newDocumentBuilder().parse(new InputSource(new StringReader("<r><x><![CDATA[a<b]]></x></r>")));
        assertEquals("a<b", XPathAPI.evaluateToString("/r/x/text()", cdata, null));

        Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(XML)));
        final NodeSet as = (NodeSet) XPathAPI.evaluate("//a", doc, null);
        // The variable lookup returns the two a elements for any name.
        BindingContext bc = new SimpleBindingContext(new java.util.HashMap()) {
            public Object getVariable(String namespaceURI, String name) { return as; }
        };
        // $v | //b unites the two a with the three b, giving 5, and as must still hold 2
        // afterwards.
        assertEquals(5, ((NodeSet) XPathAPI.getFactory().getExpression("$v | //b").bind(bc).evaluate(doc, 1, 1)).size());
        assertEquals(2, as.size());
    }
}
