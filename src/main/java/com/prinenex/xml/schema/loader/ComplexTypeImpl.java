/*
 * Builds a complex type from its xs:complexType element. readDefinition reads abstract, block and
 * final, then branches on the first non-annotation child: none gives empty content, simpleContent
 * and complexContent go to restriction or extension parsers, and any other child is read as a
 * restriction of anyType. Each path sets baseType and derivationMethod, builds either a content
 * particle or a simple content type, sets contentMode, and merges attributes with those of the
 * base type. The getters mean nothing until readDefinition has run.
 */
package com.prinenex.xml.schema.loader;

import com.prinenex.xml.schema.AttributeGroup;
import com.prinenex.xml.schema.ComplexType;
import com.prinenex.xml.schema.ModelGroup;
import com.prinenex.xml.schema.Particle;
import com.prinenex.xml.schema.SimpleType;
import com.prinenex.xml.schema.Term;

import org.w3c.dom.Element;

class ComplexTypeImpl extends TypeImpl implements ComplexType {

    private short derivationMethod; // extension or restriction
    private boolean isAbstract;
    /**
     * Bit masks from block and final; isFinal and isProhibitedSubstitution test a method by
     * bitwise AND, so any shared bit counts as prohibited.
     */
    private short prohibitedDerivationMethods;
    private short prohibitedSubstitutionMethods;
    private short contentMode;
    /**
     * Set only by the simpleContent paths; null for other content.
     */
    private SimpleType simpleContentType;
    private ParticleImpl contentParticle;
    private AttributeGroupImpl attributes;

    ComplexTypeImpl(Element declaration, String namespaceURI, String localName, SchemaImpl schema) {
        super(declaration, namespaceURI, localName, schema);
    }

    /**
     * @return true, since this is a complex type.
     */
    public boolean isComplexType() {
	return true;
    }

    /**
     * @return restriction or extension.
     */
    public short getDerivationMethod() {
	return derivationMethod;
    }

    /**
     * @return true if the abstract attribute is set to true
     */
    public boolean isAbstract() {
	return isAbstract;
    }

    public boolean isFinal(short derivationMethod) {
	return (prohibitedDerivationMethods & derivationMethod) != 0;
    }

    public boolean isProhibitedSubstitution(short derivationMethod) {
	return (prohibitedSubstitutionMethods & derivationMethod) != 0;
    }

    /**
     * Get the content mode for this element.
     * <ul>
     *  <li>EMPTY - no content
     *  <li>ELEMENT_ONLY - only child elements
     *  <li>MIXED - both child elements and text, or only text
     *  <li>SIMPLE - simple content and attributes
     * </ul>
     */
    public short getContentMode() {
	return contentMode;
    }

    /**
     * Only defined when contentMode is SIMPLE.
     * @return A SimpleType created as a restriction or extension from a base SimpleType.
     */
    public SimpleType getSimpleContentType() {
	return simpleContentType;
    }

    /**
     * Only valid in ELEMENT_ONLY and MIXED modes.
     * @return The content particle.
     */
    public Particle getContentParticle() {
	return contentParticle;
    }

    public AttributeGroup getAttributes() {
	return attributes;
    }

    void readDefinition() {
	isAbstract = "true".equals(declaration.getAttribute("abstract"));
	prohibitedSubstitutionMethods = parseDerivationMethods(declaration, "block", "blockDefault", 3);
	prohibitedDerivationMethods = parseDerivationMethods(declaration, "final", "finalDefault", 3);

	Element e = ops.firstElementChild(declaration);
	if (e != null && ops.matchName(e, schema.NS_XS, "annotation"))
	    e = ops.nextElementSibling(e);
	// Example: <complexType name="T"/>, or one holding only an annotation, ends here with an empty
	// attribute group and no wildcard; this branch assigns no base type.
	if (e == null) {
	    // complexType with no child elements is an empty restriction
	    derivationMethod = DM_RESTRICTION;
	    contentMode = CM_EMPTY;
	    attributes = new AttributeGroupImpl(schema, null);
	} else if (ops.matchName(e, schema.NS_XS, "simpleContent")) {
	    parseSimpleContent(declaration, e);
	} else if (ops.matchName(e, schema.NS_XS, "complexContent")) {
	    parseComplexContent(declaration, e);
	} else {
	    // A direct sequence, choice, all, group or attribute child means the shorthand form with
	    // no simpleContent or complexContent wrapper.
	    parseImpliedComplexRestriction(declaration, e);
	}
    }

    private void parseSimpleContent(Element complexType, Element simpleContent) {
	Element e = ops.firstElementChild(simpleContent);
	if (ops.matchName(e, schema.NS_XS, "annotation"))
	    e = ops.nextElementSibling(e);
	if (ops.matchName(e, schema.NS_XS, "restriction"))
	    parseSimpleRestriction(complexType, simpleContent, e);
	else if (ops.matchName(e, schema.NS_XS, "extension"))
	    parseSimpleExtension(complexType, simpleContent, e);
	// Set after the dispatch, so both the restriction and extension branches leave the mode
	// SIMPLE.
	contentMode = CM_SIMPLE;
    }

    private void parseSimpleRestriction(Element complexType, Element complexContent, Element restriction) {
	derivationMethod = DM_RESTRICTION;
	// With isExtension false the base must be a complex type with simple content; that content
	// type seeds stype.
	parseSimpleBaseType(restriction, false);
	SimpleTypeImpl stype = (SimpleTypeImpl)simpleContentType;
	Element e = ops.firstElementChild(restriction);
	if (e != null && ops.matchName(e, schema.NS_XS, "annotation"))
	    e = ops.nextElementSibling(e);
	// An inline simpleType replaces the inherited content type and becomes the base for the facet
	// restriction below; e then moves past it.
	if (e != null && ops.matchName(e, schema.NS_XS, "simpleType")) {
	    stype = new SimpleTypeImpl(e, null, null, schema);
	    stype.readDefinition();
	    simpleContentType = stype;
	    e = ops.nextElementSibling(e);
	}
	// The attribute reader starts at e and passes over facet elements, acting only on attribute,
	// attributeGroup and anyAttribute.
	attributes = new AttributeGroupImpl(e, schema);
	attributes.readDefinition();
	if (baseType.isComplexType()) {
	    ComplexType cbase = (ComplexType)baseType;
	    // Union comes before subtraction so a local prohibited declaration shadows the base one.
	    // Example: base declares lang, the restriction declares lang use="prohibited"; the union
	    // skips the base lang, then subtraction drops the local one.
	    attributes.unionAttributes(cbase.getAttributes());
	    attributes.subtractProhibitedAttributes();
	    SimpleTypeImpl sbase = stype;
	    // A new SimpleTypeImpl restricts sbase using the elements from e onward and becomes the
	    // final simple content type.
	    stype = new SimpleTypeImpl(schema);
	    stype.parseRestriction(e, sbase);
	    simpleContentType = stype;
	} else if (attributes.getLength() > 0)
	    error(null, "restriction attributes must extend complex base type", complexType);
    }

    /**
     * Unlike in parseSimpleRestriction, simpleType is not an available option for extensions.
     */
    private void parseSimpleExtension(Element complexType, Element complexContent, Element extension) {
	// Here a simple base is accepted and used directly as the content type; a complex base
	// supplies its simple content type.
	derivationMethod = DM_EXTENSION;
	parseSimpleBaseType(extension, true);
	Element e = ops.firstElementChild(extension);
	if (e != null && ops.matchName(e, schema.NS_XS, "annotation"))
	    e = ops.nextElementSibling(e);
	attributes = new AttributeGroupImpl(e, schema);
	attributes.readDefinition();
	if (baseType.isComplexType()) {
	    ComplexType cbase = (ComplexType)baseType;
	    AttributeGroup baseAttributes = cbase.getAttributes();
	    attributes.unionAttributes(baseAttributes);
	    // A local anyAttribute takes precedence; otherwise the base's wildcard object is reused.
	    if (attributes.getWildcard() == null)
		attributes.setWildcard(baseAttributes.getWildcard());
	}
    }

    private void parseComplexContent(Element complexType, Element complexContent) {
	Element e = ops.firstElementChild(complexContent);
	if (ops.matchName(e, schema.NS_XS, "annotation"))
	    e = ops.nextElementSibling(e);
	if (ops.matchName(e, schema.NS_XS, "restriction"))
	    parseComplexRestriction(complexType, complexContent, e);
	else if (ops.matchName(e, schema.NS_XS, "extension"))
	    parseComplexExtension(complexType, complexContent, e);
    }

    private void parseComplexRestriction(Element complexType, Element complexContent, Element restriction) {
	derivationMethod = DM_RESTRICTION;
	parseComplexBaseType(restriction);
	ComplexType cbase = (ComplexType)baseType;
	Element e = ops.firstElementChild(restriction);
	if (e != null && ops.matchName(e, schema.NS_XS, "annotation"))
	    e = ops.nextElementSibling(e);
	parseComplexChildren(e);
	// Example: complexType mixed="true" with complexContent mixed="false" gives ELEMENT_ONLY,
	// since a non-empty mixed on complexContent overrides the outer one. With no particle the mode
	// is EMPTY whatever mixed says.
	if (contentParticle == null) {
	    contentMode = CM_EMPTY;
	} else {
	    contentMode = CM_ELEMENT_ONLY;
	    String attr = complexContent.getAttribute("mixed");
	    if (attr.length() > 0) {
		if (attr.equals("true"))
		    contentMode = CM_MIXED;
	    } else if ("true".equals(complexType.getAttribute("mixed"))) {
		contentMode = CM_MIXED;
	    }
	}
	// Restriction merges only the base's declarations, not its wildcard, and then removes
	// prohibited ones.
	attributes.unionAttributes(cbase.getAttributes());
	attributes.subtractProhibitedAttributes();
    }

    /**
     * The shorthand form has anyType as its base, fetched from the schema.
     */
    private void parseImpliedComplexRestriction(Element complexType, Element child) {
	derivationMethod = DM_RESTRICTION;
	baseType = schema.getAnyType();
	ComplexType cbase = (ComplexType)baseType;
	parseComplexChildren(child);
	if (contentParticle == null) {
	    contentMode = CM_EMPTY;
	} else if ("true".equals(complexType.getAttribute("mixed"))) {
	    contentMode = CM_MIXED;
	} else {
	    contentMode = CM_ELEMENT_ONLY;
	}
	attributes.unionAttributes(cbase.getAttributes());
	attributes.subtractProhibitedAttributes();
    }

    /**
     * child is the first non-annotation element; when it is a group ref or model group it becomes
     * the particle, and the attribute reader starts at that same element and walks its siblings.
     */
    private void parseComplexChildren(Element child) {
	if (child != null) {
	    if (ops.matchName(child, schema.NS_XS, "group")) {
		String ref = child.getAttribute("ref");
		if (ref.length() == 0)
		    error(null, "nested <group> must have ref", child);
		contentParticle = schema.getGroupParticle(child, ref);
	    } else if (ops.matchName(child, schema.NS_XS, "all") ||
		       ops.matchName(child, schema.NS_XS, "choice") ||
		       ops.matchName(child, schema.NS_XS, "sequence")) {
		contentParticle = new ParticleImpl(child, schema);
		contentParticle.readDefinition();
	    }
	}
	attributes = new AttributeGroupImpl(child, schema);
	attributes.readDefinition();

	// an empty model group is treated as empty content
	if (contentParticle != null) {
	    Term term = contentParticle.getTerm();
	    if (term.getTermType() == TT_MODEL_GROUP) {
		ModelGroup group = (ModelGroup)term;
		if (group.getLength() == 0 && (group.getCompositor() != CO_CHOICE || contentParticle.getMinOccurs() == 0))
		    contentParticle = null;
	    }
	}
    }

    private void parseComplexExtension(Element complexType, Element complexContent, Element extension) {
	derivationMethod = DM_EXTENSION;
	parseComplexBaseType(extension);
	ComplexType cbase = (ComplexType)baseType;
	Element e = ops.firstElementChild(extension);
	if (e != null && ops.matchName(e, schema.NS_XS, "annotation"))
	    e = ops.nextElementSibling(e);
	parseComplexChildren(e);
	// With no local particle the base's content mode and particle are inherited unchanged, and
	// mixed is not consulted.
	if (contentParticle == null) {
	    contentMode = cbase.getContentMode();
	    contentParticle = (ParticleImpl)cbase.getContentParticle();
	} else {
	    contentMode = CM_ELEMENT_ONLY;
	    String attr = complexContent.getAttribute("mixed");
	    if (attr.length() > 0) {
		if (attr.equals("true"))
		    contentMode = CM_MIXED;
	    } else if ("true".equals(complexType.getAttribute("mixed"))) {
		contentMode = CM_MIXED;
	    }
	    // Base particle first, then the local one, in a sequence occurring exactly once. Example:
	    // base sequence(a,b) extended by sequence(c) gives sequence(sequence(a,b), sequence(c)).
	    // An empty base adds nothing.
	    if (cbase.getContentMode() != CM_EMPTY) {
		ModelGroupImpl seq = new ModelGroupImpl(schema, CO_SEQUENCE);
		seq.addItem(cbase.getContentParticle());
		seq.addItem(contentParticle);
		contentParticle = new ParticleImpl(schema, 1, 1, seq);
	    }
	}
	// Extension keeps every base attribute not redeclared locally and inherits the base wildcard
	// when none is declared; prohibited attributes are not subtracted here.
	AttributeGroup baseAttributes = cbase.getAttributes();
	attributes.unionAttributes(baseAttributes);
	if (attributes.getWildcard() == null)
	    attributes.setWildcard(baseAttributes.getWildcard());
    }

    /**
     * The base attribute is required and must resolve to a complex type; error is called
     * otherwise.
     */
    private void parseComplexBaseType(Element elem) {
	String typeRef = elem.getAttribute("base");
	if (typeRef.length() > 0) {
	    baseType = schema.getType(elem, typeRef);
	    if (baseType.isComplexType())
		return;
	    else error(null, "complexContent base must be complexType", elem);
	} else {
	    error(null, "base attribute required", elem);
	}
    }

    /**
     * A complex base qualifies only if it has simple content, and a simple base only for
     * extension; both failures reach the same error.
     */
    private void parseSimpleBaseType(Element elem, boolean isExtension) {
	String typeRef = elem.getAttribute("base");
	if (typeRef.length() > 0) {
	    baseType = schema.getType(elem, typeRef);
	    if (baseType.isComplexType()) {
		simpleContentType = ((ComplexType)baseType).getSimpleContentType();
		if (simpleContentType != null)
		    return;
	    } else if (isExtension) {
		simpleContentType = (SimpleType)baseType;
		return;
	    }
	    error(null, "simpleContent base must be simple or complex with a simple base", elem);
	} else {
	    error(null, "base attribute required", elem);
	}
    }

}
