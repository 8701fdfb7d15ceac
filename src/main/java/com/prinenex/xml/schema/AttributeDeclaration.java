package com.prinenex.xml.schema;

/**
 *
 * Attribute declaration component
 * 
 */
public interface AttributeDeclaration extends
  SchemaComponent {

	/**
	 * [type definition]: A simple type definition, which may be a 
	 * built-in or a user-defined simple type.
	 */
	public SimpleType getTypeDefinition();

	/**
	 * [value constraint mode]: Mode of the value constraint, 
	 * one of: xs:VC_NONE (absent), xs:VC_DEFAULT (default) and
	 * xs:VC_FIXED (fixed).
	 */
	public short getValueConstraintMode();
	
	/**
	 * [value constraint value]: The value constraint value or null if there is none.
	 */
	public String getValueConstraintValue();
}
