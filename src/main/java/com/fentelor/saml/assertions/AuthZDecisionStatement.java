package com.fentelor.saml.assertions;

/**
 * An AuthorizationDecisionStatement: the decision on the subject's actions on a resource.
 */
public class AuthZDecisionStatement extends Statement {
	public static final String PERMIT = "Permit";
	public static final String DENY = "Deny";
	public static final String INDETERMINATE = "Indeterminate";

	private Subject subject;
	private String resource;
	private String decision;
	private Action[] actions;
	private Evidence evidence;

	/**
	 * @param decision PERMIT, DENY or INDETERMINATE
	 * @param evidence may be null
	 */
	public AuthZDecisionStatement(Subject subject, String resource, String decision, Action[] actions, Evidence evidence) {
		this.subject = subject;
		this.resource = resource;
		this.decision = decision;
		this.actions = actions;
		this.evidence = evidence;
	}

	public Subject getSubject() {
		return subject;
	}

	public String getResource() {
		return resource;
	}

	public String getDecision() {
		return decision;
	}

	public Action[] getActions() {
		return actions;
	}

	public Evidence getEvidence() {
		return evidence;
	}
}
