/*
 * Collects the attribute declarations and optional attribute wildcard that apply to a complex type
 * or named attribute group. readDefinition walks an element and its following siblings, adding
 * local or referenced attributes, noting referenced groups and reading anyAttribute; the noted
 * groups are merged only afterwards, so directly declared attributes are added first and win over
 * same-named ones from groups. Complex types then merge in their base type's group with
 * unionAttributes and call subtractProhibitedAttributes after it.
 */
package com.prinenex.xml.schema.loader;

import com.prinenex.xml.schema.AttributeDeclaration;
import com.prinenex.xml.schema.AttributeGroup;
import com.prinenex.xml.schema.Wildcard;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

class AttributeGroupImpl extends SchemaComponentBase implements AttributeGroup {

    /**
     * Holds AttributeDeclarationImpl objects in insertion order; getItem and isItemRequired index
     * into this list.
     */
    private ArrayList attributes;
    private WildcardImpl wildcard;

    AttributeGroupImpl(Element declaration, SchemaImpl schema) {
        super(declaration, schema);
	attributes = new ArrayList<AttributeDeclaration>();
    }

    AttributeGroupImpl(SchemaImpl schema, WildcardImpl wildcard) {
        super(null, schema);
	attributes = new ArrayList<AttributeDeclaration>();
	this.wildcard = wildcard;
    }

    private AttributeGroupImpl(SchemaImpl schema, ArrayList attrs) {
        super(null, schema);
	attributes = attrs;
    }

    public int getLength() {
	return attributes.size();
    }

    public AttributeDeclaration getItem(int index) {
	return (AttributeDeclaration)attributes.get(index);
    }

    public boolean isItemRequired(int index) {
	AttributeDeclarationImpl attr = (AttributeDeclarationImpl)attributes.get(index);
	return (attr != null && attr.isRequired());
    }

    public Wildcard getWildcard() {
	return wildcard;
    }

    void setWildcard(Wildcard newWildcard) {
	this.wildcard = (WildcardImpl)newWildcard;
    }

    /**
     * Decrementing i after a removal re-checks the slot the next element shifted into, so two
     * adjacent prohibited attributes are both removed.
     */
    void subtractProhibitedAttributes() {
	for (int i = 0; i < attributes.size(); i++) {
	    AttributeDeclarationImpl attr = (AttributeDeclarationImpl)attributes.get(i);
	    if (attr.isProhibited())
		attributes.remove(i--);
	}
    }

    /**
     * Names already present are skipped silently, so an existing declaration, even a prohibited
     * one, shadows the same-named declaration from others.
     */
    void unionAttributes(AttributeGroup others) {
	List list = ((AttributeGroupImpl)others).attributes;
	for (int i = 0; i < list.size(); i++) {
	    AttributeDeclarationImpl attr = (AttributeDeclarationImpl)list.get(i);
	    addAttribute(attr, true);
	}
    }

    /**
     * With allowDuplicates false a name clash is reported through error; with true the new
     * declaration is simply not added.
     */
    private void addAttribute(AttributeDeclarationImpl attr, boolean allowDuplicates) {
	for (int i = 0; i < attributes.size(); i++) {
	    AttributeDeclarationImpl attr1 = (AttributeDeclarationImpl)attributes.get(i);
	    if (attr1.nameEquals(attr)) {
		if (allowDuplicates) return;
		error(null, "duplicate attribute (" + attr.localName + ", " + attr.namespaceURI + ")");
	    }
	}
	attributes.add(attr);
    }

    /**
     * Starts at declaration itself rather than its first child: callers pass the first element
     * after any content model, and elements that are not attribute, attributeGroup or anyAttribute
     * are passed over. A null declaration reads nothing.
     */
    void readDefinition() {
	Element e = declaration;
	List groups = null;
	while (e != null) {
	    if (ops.matchName(e, schema.NS_XS, "attribute")) {
		String ref = e.getAttribute("ref");
		AttributeDeclarationImpl attr;
		if (ref.length() > 0) {
		    attr = schema.getAttribute(e, ref);
		} else {
		    attr = new AttributeDeclarationImpl(e, null, null, schema);
		    attr.readDefinition();
		}
		addAttribute(attr, false);
	    } else if (ops.matchName(e, schema.NS_XS, "attributeGroup")) {
		String ref = e.getAttribute("ref");
		if (ref.length() == 0)
		    error(null, "ref required on nested attributeGroup");
		AttributeGroupImpl group = schema.getAttributeGroup(e, ref);
		if (groups == null)
		    groups = new ArrayList<AttributeGroupImpl>();
		groups.add(group);
	    } else if (ops.matchName(e, schema.NS_XS, "anyAttribute")) {
		wildcard = new WildcardImpl(e, schema);
		wildcard.readDefinition();
	    }
	    e = ops.nextElementSibling(e);
	}
	// The wildcard becomes the intersection of the local one with each group's; with no local
	// wildcard, a new one is first read from the group wildcard's own element.
	if (groups != null) {
	    for (int i = 0; i < groups.size(); i++) {
		AttributeGroupImpl group = (AttributeGroupImpl)groups.get(i);
		unionAttributes(group);
		Wildcard groupWildcard = group.getWildcard();
		if (groupWildcard == null)
		    continue;
		if (wildcard == null) {
		    wildcard = new WildcardImpl(((WildcardImpl)groupWildcard).declaration, schema);
		    wildcard.readDefinition();
		}
		wildcard.intersectNamespaceConstraint(groupWildcard);
	    }
	}
    }

}
