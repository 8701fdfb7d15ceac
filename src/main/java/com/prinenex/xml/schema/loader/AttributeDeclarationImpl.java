/*
 * Holds one attribute declaration read from a schema element: its simple type, its default or
 * fixed value constraint, and whether a use of it is required or prohibited. readDefinition fills
 * all of these from the DOM element, so the getters return field defaults until it has run.
 */
package com.prinenex.xml.schema.loader;

import com.prinenex.xml.schema.AttributeDeclaration;
import com.prinenex.xml.schema.SimpleType;
import com.prinenex.xml.schema.Type;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * Schema representation of an Attribute.
 *
 */
class AttributeDeclarationImpl extends SchemaComponentImpl implements AttributeDeclaration {

    private SimpleType typeDefinition;
    private short constraintMode;
    private String constraintValue;
    private boolean isRequired;
    private boolean isProhibited;

    AttributeDeclarationImpl(Element declaration, String namespaceURI, String localName, SchemaImpl schema) {
	super(declaration, namespaceURI, localName, SS_ATTRIBUTE, schema);
    }

    /**
     * The attribute type is always simple in .xsd.
     */
    public SimpleType getTypeDefinition() {
	return typeDefinition;
    }

    /**
     * @return The value constraint mode of this attribute.
     */
    public short getValueConstraintMode() {
	return constraintMode;
    }

    /**
     * Absolute value of the default or fixed value.
     * @return The limiting value.
     */
    public String getValueConstraintValue() {
	return constraintValue;
    }

    boolean isRequired() {
	return isRequired;
    }

    boolean isProhibited() {
	return isProhibited;
    }

    void readDefinition() {
	// Only local declarations follow the form rule; with no form attribute the schema's
	// attributeFormDefault is used, and an empty result or "unqualified" clears the namespace.
	if (!SchemaImpl.parentIsSchema(declaration)) {
	    Attr node = declaration.getAttributeNode("form");
	    String attr = (node != null) ? node.getValue() :
			schema.getSchemaAttribute(declaration, "attributeFormDefault");
	    if (attr.length() == 0 || attr.equals("unqualified"))
		namespaceURI = null;
	}

	// DOM getAttribute gives an empty string for a missing attribute, hence the length tests. The
	// value attribute wins; otherwise fixed, then default.
	String use = declaration.getAttribute("use");
	String value = declaration.getAttribute("value");
	String fixed = declaration.getAttribute("fixed");	// 2001 form: fixed="..." or default="..."
	if (value.length() == 0)
	    value = fixed.length() > 0 ? fixed : declaration.getAttribute("default");
	// Example: use="required" fixed="1" gives VC_FIXED, required, value 1; default="en" alone
	// gives VC_DEFAULT, not required. Prohibited sets neither mode nor value.
	if (use.equals("prohibited")) {
	    isProhibited = true;
	} else if (value.length() == 0) {
	    constraintMode = VC_NONE;
	    isRequired = use.equals("required");
	} else {
	    constraintMode = use.equals("fixed") || fixed.length() > 0 ? VC_FIXED : VC_DEFAULT;
	    isRequired = use.equals("required");
	    constraintValue = value;
	}

	// A named type must resolve to a simple type. Otherwise the first non-annotation child is read
	// as an anonymous simpleType, and with no child the type is anySimpleType.
	String typeRef = declaration.getAttribute("type");
	if (typeRef.length() > 0) {
	    Type type = schema.getType(declaration, typeRef);
	    if (type instanceof SimpleType)
                typeDefinition = (SimpleType)type;
	    else error(null, "attribute type must be simpleType", null, "type");
	} else {
	    Element e = ops.firstElementChild(declaration);
	    if (e != null && ops.matchName(e, schema.NS_XS, "annotation"))
		e = ops.nextElementSibling(e);
	    if (e == null) {
		typeDefinition = schema.getAnySimpleType();
	    } else if (ops.matchName(e, schema.NS_XS, "simpleType")) {
		SimpleTypeImpl type = new SimpleTypeImpl(e, null, null, schema);
		type.readDefinition();
		typeDefinition = type;
	    }
	}
    }

}
