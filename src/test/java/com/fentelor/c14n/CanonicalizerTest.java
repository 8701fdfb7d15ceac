/*
 * Checks that the inclusive and exclusive canonicalizers give the same output for a document with
 * processing instructions and comments around its root element, both with comments kept and with
 * them dropped.
 */
package com.fentelor.c14n;

import static org.junit.Assert.*;

import com.fentelor.resource.ResourceFactory;

import java.io.StringReader;
import org.junit.Test;

public class CanonicalizerTest {
    static final String XML =
        "<?pi x?><!--c--><doc a='&lt;&#9;&#10;&#13;&gt;&quot;'>t&#13;&gt;&amp;</doc><!--d--><?pi y?>";

    /**
     * Looks up the canonicalizer by algorithm URI, sets comment handling, parses the shared XML
     * afresh and reads the canonical bytes back as UTF-8.
     */
    private static String c14n(String uri, boolean comments) throws Exception {
        Canonicalizer c = CanonicalizerFactory.getInstance(uri);
        c.includeComments(comments);
        return new String(c.canonicalize(ResourceFactory.getXMLResource().parseXML(new StringReader(XML))), "UTF-8");
    }

    @Test
    public void escapingAndNewlinesOutsideTheDocumentElement() throws Exception {
        String doc = "<doc a=\"&lt;&#x9;&#xA;&#xD;>&quot;\">t&#xD;&gt;&amp;</doc>";
        for (String uri : new String[] {NormalCanonicalizer.Namespace, ExclusiveCanonicalizer.Namespace}) {
            // Each node before the root is followed by a newline, and each node after it is
            // preceded by one.
            assertEquals(uri, "<?pi x?>\n" + doc + "\n<?pi y?>", c14n(uri, false));
            assertEquals(uri, "<?pi x?>\n<!--c-->\n" + doc + "\n<!--d-->\n<?pi y?>", c14n(uri, true));
        }
    }
}
