/*
 * Abstract Principal for profile subjects; the package-private constructor limits subclasses to
 * this package, and each must supply equality and its own XML encoding.
 */
package com.fentelor.profile;

import java.security.Principal;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class ProfilePrincipal implements Principal {

	ProfilePrincipal() {
	}

	public abstract String getName();

	public abstract int hashCode();

	public abstract boolean equals(Object other);
	
	abstract Element appendXMLEncodedForm(Node node);
	
}
