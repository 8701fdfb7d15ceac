package com.prinenex.xml.schema;

/**
 *
 * Complex type component
 * 
 */
public interface ComplexType extends
  Type {

	/**
	 * [derivation method]: The derivation method, xs:DM_EXTENSION or xs:DM_RESTRICTION.
	 */
	public short getDerivationMethod();

	/**
	 * [final]: Whether derivation is blocked or not.
	 */
	public boolean isFinal(short derivationMethod);

	/**
	 * [prohibited substitutions]: Whether substitution is blocked or not.
	 */
	public boolean isProhibitedSubstitution(short derivationMethod);
	
	/**
	 * [abstract]: An abstract type is a type for which the type definition
	 * is intended to be used only as a base type from which other types are derived.
	 *  A non-abstract type is one for which the type definition may be used to validate element
	 * information items, in addition to being available for use as a base type.
	 */
	public boolean isAbstract();

	/**
	 * [attribute uses]: The attribute uses.
	 */
	public AttributeGroup getAttributes();
	
	/**
	 * [content mode]: One of xs:CM_EMPTY, xs:CM_SIMPLE, xs:CM_ELEMENT_ONLY and xs:CM_MIXED.
	 */
	public short getContentMode();
	
	/**
	 * [content simple type]: Only present when there is character data in the
	 * element to be validated in certain derivation cases.
	 */
	public SimpleType getSimpleContentType();

	/**
	 * [content element particle]: Only present when there is element content.
	 */
	public Particle getContentParticle();
}
