package com.prinenex.xml.schema;

/**
 *
 * Attribute group component
 * 
 */
public interface AttributeGroup {

	/**
	 * [attribute uses]: The set of attribute uses.
	 */
	public int getLength();

	public AttributeDeclaration getItem(int index);

	public boolean isItemRequired(int index);
	
	/**
	 * [attribute wildcard]: The attribute wildcard or null if absent.
	 */
	public Wildcard getWildcard();
}
