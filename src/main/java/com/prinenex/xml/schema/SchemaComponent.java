package com.prinenex.xml.schema;

/**
 *
 * Schema component
 * 
 */
public interface SchemaComponent extends SchemaConstants{

	/**
	 * [target namespace]: Namespace name of component.
	 */
	public String getNamespaceURI();

	/**
	 * [name]: Name of the component.
	 */
	public String getLocalName();
	
	/**
	 * One of: xs:SS_ATTRIBUTE, xs:SS_ELEMENT and xs:SS_TYPE
	 */
	public short getComponentType();
}
