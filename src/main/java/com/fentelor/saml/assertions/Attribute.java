package com.fentelor.saml.assertions;

/**
 * An attribute with its values, as carried by an AttributeStatement.
 */
public class Attribute extends AttributeDesignator {
	private String[] values;

	public Attribute(String attributeName, String attributeNamespace, String[] values) {
		super(attributeName, attributeNamespace);
		this.values = values;
	}

	public String[] getValues() {
		return values;
	}
}
