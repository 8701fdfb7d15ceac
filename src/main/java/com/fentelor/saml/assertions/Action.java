package com.fentelor.saml.assertions;

public class Action {
	private String namespace;
	private String value;

	/**
	 * @param namespace Namespace attribute, may be null
	 * @param value     the action
	 */
	public Action(String namespace, String value) {
		this.namespace = namespace;
		this.value = value;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getValue() {
		return value;
	}
}
