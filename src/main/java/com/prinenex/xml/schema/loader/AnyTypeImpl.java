package com.prinenex.xml.schema.loader;

import com.prinenex.xml.schema.AttributeGroup;
import com.prinenex.xml.schema.ComplexType;
import com.prinenex.xml.schema.Facet;
import com.prinenex.xml.schema.Particle;
import com.prinenex.xml.schema.SchemaConstants;
import com.prinenex.xml.schema.SimpleType;
import com.prinenex.xml.schema.Type;

import java.util.Iterator;

/**
 * An artificial type representing the XML Schema ur-type.
 *
 */
class AnyTypeImpl extends TypeImpl implements SimpleType, ComplexType, SchemaConstants {

    // ur-type has baseType ur-type
    private AnyTypeImpl anyTypeBase;
    private boolean isComplexType;

    private AttributeGroup attributes;
    private Particle contentParticle;

    /**
     * Creates anyType, which is its own base type.
     */
    AnyTypeImpl(SchemaImpl schema) {
	super(null, schema.NS_XS, "anyType", schema);
	anyTypeBase = this;
	isComplexType = true;

	// anyType allows any sequence of elements and any attribute
	WildcardImpl wildcard = new WildcardImpl(schema);
	Particle part = new ParticleImpl(schema, 0, -1, wildcard);

	ModelGroupImpl model = new ModelGroupImpl(schema, CO_SEQUENCE);
	model.addItem(part);
	contentParticle = new ParticleImpl(schema, 1, 1, model);
	attributes = new AttributeGroupImpl(schema, wildcard);
    }

    /**
     * Creates anySimpleType, derived from the given anyType.
     */
    AnyTypeImpl(AnyTypeImpl baseType, SchemaImpl schema) {
	super(null, schema.NS_XS, "anySimpleType", schema);
	anyTypeBase = baseType;
	isComplexType = false;
    }

    void readDefinition() {
        // values initialized in constructor
    }

    /**
     * @return true, since the ur-type can act as a simple type.
     */
    public boolean isSimpleType() {
	return true;
    }

    /**
     * @return true for anyType, false for anySimpleType.
     */
    public boolean isComplexType() {
	return isComplexType;
    }

    /**
     * @return The anyType this type is based on.
     */
    public Type getBaseType() {
	return anyTypeBase;
    }

    /**
     * @return The variety of this simple type.
     */
    public short getVariety() {
	return SV_NONE;
    }

    /**
     * Return the <em>primitive</em> type definition corresponding to a given simple type definition.
     *
     * @return SimpleTypeDefinition
     */
    public SimpleType getPrimitiveTypeDefinition() {
	return anyTypeBase;
    }

    /**
     * @return null, since ur-type is not a collection.
     */
    public SimpleType getItemTypeDefinition() {
	return null;
    }

    /**
     * @return null, since ur-type is not a union.
     */
    public SimpleType[] getMemberTypeDefinitions() {
	return null;
    }

    /**
     * @return false, since ur-type is a string.
     */
    public boolean isOrdered() {
	return false;
    }

    /**
     * @return false, since ur-type is string.
     */
    public boolean isBounded() {
	return false;
    }

    /**
     * @return false, since ur-type is string.
     */
    public boolean isNumeric() {
	return false;
    }

    /**
     * @return short
     */
    public short getCardinality() {
	return SC_COUNTABLY_INFINITE;
    }

    /**
     * Translate an Object data value to a string which be converted
     * back to the same value by valueOf with the same TypeDefinition.
     * @param value a valid instance of this type
     * @return the equivalent external representation which can be reversed by valueOf
     */
    public String toString(Object value) {
	return value.toString();
    }

    /**
     * Convert a string to a data value of this type with
     * facets enforced (throwing exceptions as necessary).
     *
     * @param data The literal string representing the data value.
     * @return The data value.
     */
    public Object valueOf(String data) throws Exception {
	return data;
    }

    /**
     * Get a data value for this type, but no facet checking.
     *
     * @param data The literal string representing the data value.
     * @return The data value.
     */
    public Object uncheckedValueOf(String data) throws Exception {
	return data;
    }

    /**
     * @return null, since ur-type has no facets
     */
    public Iterator getFacets() {
	return null;
    }

    /**
     * @return null, since ur-type has no facets
     */
    public Facet getFacet(short facetType, boolean searchSubtypes) {
	return null;
    }

    /**
     * @return The derivation method of the ur-type.
     */
    public short getDerivationMethod() {
	return DM_RESTRICTION;
    }

    public boolean isFinal(short derivationMethod) {
	return false;
    }

    public boolean isProhibitedSubstitution(short derivationMethod) {
	return false;
    }

    /**
     * @return false, since anyType is not abstract
     */
    public boolean isAbstract() {
	return false;
    }

    /**
     * @return The AttributeGroup for anyType, which allows any attribute.
     */
    public AttributeGroup getAttributes() {
	return attributes;
    }

    /**
     * @return MIXED content mode, since anyType allows any content.
     */
    public short getContentMode() {
	return CM_MIXED;
    }

    /**
     * @return null, since anyType has no simple content type.
     */
    public SimpleType getSimpleContentType() {
	return null;
    }

    /**
     * @return A Particle representing any sequence of any elements.
     */
    public Particle getContentParticle() {
	return contentParticle;
    }
}
