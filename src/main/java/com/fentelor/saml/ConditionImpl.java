/*
 * Wraps one arbitrary XML element as a SAML Condition. Evaluation never looks at the element: it
 * always returns Indeterminate. The element is kept so that code in this package can read it back.
 */
package com.fentelor.saml;

import com.fentelor.saml.assertions.Condition;
import com.fentelor.saml.assertions.ConditionValue;

import org.w3c.dom.Element;

/**
 * An extension point of SAML that allows arbitrary XML.
 */

class ConditionImpl extends Condition {

	private Element elem;

	/**
	 * Constructs a condition object
	 *
	 * @param elem The condition object will be represented as an xml Element
	 */
	ConditionImpl(Element elem) {
		this.elem = elem;
	}

	/**
	 * Gets the XML representation of the Condition.
	 *
	 * @return The condition object is represented as an xml Element
	 */
	Element getElement() {
		// Package-private, so only classes in this package can get the wrapped element.
		return elem;
	}

	/**
	 * Evaluates the condition; arbitrary XML conditions are always indeterminate.
	 *
	 * @param uri Supplies Data to expand condition
	 * @return The condition value.
	 */
	public ConditionValue evaluate(String uri) {
		// Both the uri argument and the element are ignored, so every call returns the same value.
		return ConditionValue.Indeterminate;
	}
}
