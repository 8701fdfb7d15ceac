/*
 * Models an element that carries a space-separated list of prefixes, in the namespace whose prefix
 * and URI come from Namespaces.EXCC14N. The public constructor joins a List of prefixes into one
 * string. toXml writes that string as the PrefixList attribute, fromXml reads it back through the
 * private constructor, and toList splits it again. The joined string is the only instance state.
 * It stays null when built from an empty list, and then toXml writes nothing and toList returns an
 * empty list.
 */
package com.fentelor.c14n.elements;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.domutil.elements.ElementExtension;
import com.fentelor.domutil.elements.ElementImpl;
import com.fentelor.util.Namespaces;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class InclusiveNamespacesElement extends ElementImpl implements ElementExtension {
    
    /* DOM syntax */
    
    protected static String name = "InclusiveNamespaces";
    protected static String prefix = Namespaces.EXCC14N.getPrefix();
    protected static String uri = Namespaces.EXCC14N.getUri();
    protected static String[] ns = { prefix, uri };
    
    
    public void toXml(DOMWriteCursor wc) {
	if (prefixListString != null) {
	    // Rebinds wc to the new child so that the attribute lands on the InclusiveNamespaces
	    // element rather than on its parent.
	    wc = wc.addUnder(uri, prefix, name);
	    wc.setAttribute("PrefixList", prefixListString);
	}
    }
    
    public ElementExtension fromXml(DOMCursor cursor) {
	DOMCursor cc = null;
	
	try {
	    // If placeCursor rejects the cursor position by throwing IllegalArgumentException, fromXml
	    // returns null instead of an element.
	    cc = ElementImpl.placeCursor(cursor, name, prefix, uri, ns);
	} catch (IllegalArgumentException e) {
	    return null;
	}
	String s = cc.getAttribute("PrefixList");
	return new InclusiveNamespacesElement(s);
    }
    
    
    
    /* Construction */
    
    public InclusiveNamespacesElement(List prefixList) {
	StringBuffer sb = new StringBuffer();
	if (!prefixList.isEmpty()) {
	    Iterator i = prefixList.iterator();
	    while (i.hasNext()) {
		sb.append((String)i.next());
		sb.append(" ");
	    }
	    // Drops the trailing space left by the loop, so ["a", "b"] gives "a b"; for an empty list
	    // this step is skipped and the field stays null.
	    this.prefixListString = sb.substring(0, sb.length() - 1);
	}
    }
    
    private InclusiveNamespacesElement(String prefixListString) {
	this.prefixListString = prefixListString;
    }
    
    private String prefixListString = null;
    
    public List toList() {
	if (prefixListString != null) {
	    Vector v = new Vector();
	    // Splits on whitespace, so the string "a b" yields ["a", "b"] again, matching the list the
	    // public constructor joined.
	    StringTokenizer st = new StringTokenizer(prefixListString);
	    while (st.hasMoreTokens()) v.add(st.nextToken());
	    return v;
	} else {
	    return Collections.EMPTY_LIST;
	}
    }
    
    
    
    /* toString */

    public String toString() {
	return new StringBuffer()
	    .append("[InclusiveNamespacesElement: ")
	    .append(prefixListString)
	    .append("]")
	    .toString();
    }
    
}
