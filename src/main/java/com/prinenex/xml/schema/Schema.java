package com.prinenex.xml.schema;

import java.util.Iterator;

/**
 *
 * Schema component
 * 
 */
public interface Schema {

	/**
	 * Namespace of the schema.
	 */
	public String getSchemaNamespace();
	
	/**
	 * Namespace of schema instances.
	 */
	public String getSchemaInstanceNamespace();

	/**
	 * [type definitions]: A type definition, which may be a simple type definition 
	 * or a complex type definition.
	 */
	public Type getType(String namespace, String localName);

	/**
	 * [element declarations]: All element declarations.
	 */
	public ElementDeclaration getElement(String namespace, String localName);
	
	/**
	 * [attribute declarations]: All attribute declarations.
	 */
	public AttributeDeclaration getAttribute(String namespace, String localName);

	/**
	 * @return an iterator of types.
	 */
	public Iterator getAllTypes();
	
	/**
	 * @return an iterator of elements.
	 */
	public Iterator getAllElements();
	
	/**
	 * @return an iterator of attributes.
	 */
	public Iterator getAllAttributes();
	
}
