package com.fentelor.saml.assertions;

/**
 * A SAML Subject: a NameIdentifier and/or the SubjectConfirmation methods.
 */
public class Subject {
	private String name;
	private String nameQualifier;
	private String format;
	private String[] confirmationMethods;

	/**
	 * @param name                NameIdentifier text, may be null
	 * @param nameQualifier       NameQualifier attribute, may be null
	 * @param format              Format attribute, may be null
	 * @param confirmationMethods ConfirmationMethod URIs, may be null
	 */
	public Subject(String name, String nameQualifier, String format, String[] confirmationMethods) {
		this.name = name;
		this.nameQualifier = nameQualifier;
		this.format = format;
		this.confirmationMethods = confirmationMethods;
	}

	public String getName() {
		return name;
	}

	public String getNameQualifier() {
		return nameQualifier;
	}

	public String getFormat() {
		return format;
	}

	public String[] getConfirmationMethods() {
		return confirmationMethods;
	}
}
