/*
 * Names an attribute by name and namespace; Attribute extends it to add values, and both fields
 * are set once and never changed.
 */
package com.fentelor.saml.assertions;

public class AttributeDesignator {
	private String attributeName;
	private String attributeNamespace;

	public AttributeDesignator(String attributeName, String attributeNamespace) {
		this.attributeName = attributeName;
		this.attributeNamespace = attributeNamespace;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public String getAttributeNamespace() {
		return attributeNamespace;
	}
}
