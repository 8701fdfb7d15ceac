package com.fentelor.saml.assertions;

public abstract class Condition {

	protected Condition() {
	}

	/**
	 * Evaluates the condition.
	 *
	 * @param uri Supplies Data to expand condition
	 * @return The condition value.
	 */
	public abstract ConditionValue evaluate(String uri);
}
