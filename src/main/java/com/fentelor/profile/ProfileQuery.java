/*
 * Base for profile queries: it holds the ID given at construction and has subclasses append their
 * own XML under a given node.
 */
package com.fentelor.profile;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class ProfileQuery {

	String id;
	
	ProfileQuery(String id) {
		this.id = id;
	}
	
	public String getID() {
		return id;
	}
	
	abstract Element appendXMLEncodedForm(Node node);

}
