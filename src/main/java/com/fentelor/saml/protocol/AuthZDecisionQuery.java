/*
 * A subject query about a resource that carries the actions and evidence passed in. Its only
 * constructor sets every field once, and the getters then read them.
 */
package com.fentelor.saml.protocol;

import com.fentelor.saml.assertions.Action;
import com.fentelor.saml.assertions.Evidence;
import com.fentelor.saml.assertions.Subject;

public class AuthZDecisionQuery extends SubjectQuery {
	private String resource;
	private Action[] actions;
	private Evidence evidence;
	public AuthZDecisionQuery(Subject s, String resource, Action[] actions, Evidence evidence) {
		super(s);
		this.resource = resource;
		this.actions = actions;
		this.evidence = evidence;
	}
	public Action[] getActions() {
		return actions;
	}
	public Evidence getEvidence() {
		return evidence;
	}
	public String getResource() {
		return resource;
	}
}
