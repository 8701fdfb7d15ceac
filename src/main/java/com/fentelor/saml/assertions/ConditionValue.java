/*
 * A closed set of three condition results; the private constructor allows no others, so values
 * compare by identity.
 */
package com.fentelor.saml.assertions;

/**
 * The three values a Condition evaluates to.
 */
public final class ConditionValue {
	public static final ConditionValue Valid = new ConditionValue("Valid");
	public static final ConditionValue Invalid = new ConditionValue("Invalid");
	public static final ConditionValue Indeterminate = new ConditionValue("Indeterminate");

	private String name;

	private ConditionValue(String name) {
		this.name = name;
	}

	/**
	 * Returns the label given at creation, e.g. "Invalid" for Invalid.
	 */
	public String toString() {
		return name;
	}
}
