/*
 * Supplies a binding context built from an XPath object's namespace map, with an id() function
 * that looks elements up through that object's ID discriminator. A call to an unprefixed id gets
 * one inner function that is created on first use and then reused. Every other function lookup,
 * and the optional fallback context, go to the superclass.
 */
package com.prinenex.xpath;

import com.prinenex.xpath.util.NodeSet;
import com.fentelor.resource.DOMOperations;
import com.fentelor.xpath.IDDiscriminator;
import com.fentelor.xpath.XPath;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XPathBindingContext extends SimpleBindingContext {
    private static final DOMOperations ops = DOMOperations.getInstance();

    private IDDiscriminator idDiscriminator;
    private IDFunction idFunction;

    public XPathBindingContext( XPath xpath) {
	this(xpath, null);
    }

    public XPathBindingContext( XPath xpath, BindingContext def) {
        super( xpath.getNamespaceMap(), def);
	idDiscriminator = xpath.getIDDiscriminator();
    }

    /**
     * Only a null namespace URI with local name id is intercepted, so a prefixed id resolves
     * through the superclass like any other function.
     */
    public Function getFunction( String namespaceURI, String localName) {
        if ( namespaceURI == null
          && localName.equals( "id")) {
            if ( idFunction == null) {
                idFunction = new IDFunction();
            }
            return idFunction;
        }
        return super.getFunction( namespaceURI, localName);
    }

    private class IDFunction
    implements Function {
        public Object evaluate( Context context, List args) {
            NodeSet set = new NodeSet();
            String id = (String)args.get( 0);
            // A null or empty argument skips the lookup and yields an empty node set.
            if ( id != null && id.length() > 0) {
                Node node = context.getNode();
		// A Document context node has no owner document, so it is searched directly; any other
		// node searches its owner document.
		Document doc;
		if (node instanceof Document)
		    doc = (Document)node;
		else
		    doc = node.getOwnerDocument();

                Element elem = ops.findID( doc, id, idDiscriminator);
                if ( elem != null) {
                    set.add( elem);
                }
            }
            return set;
        }
    }
}
