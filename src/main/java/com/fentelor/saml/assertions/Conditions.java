package com.fentelor.saml.assertions;

import java.util.Date;

public class Conditions {
	private Date notBefore;
	private Date notOnOrAfter;
	private Condition[] conditions;

	/**
	 * @param notBefore    NotBefore attribute, may be null
	 * @param notOnOrAfter NotOnOrAfter attribute, may be null
	 * @param conditions   Condition sub-elements, may be null
	 */
	public Conditions(Date notBefore, Date notOnOrAfter, Condition[] conditions) {
		this.notBefore = notBefore;
		this.notOnOrAfter = notOnOrAfter;
		this.conditions = conditions;
	}

	public Date getNotBefore() {
		return notBefore;
	}

	public Date getNotOnOrAfter() {
		return notOnOrAfter;
	}

	public Condition[] getConditions() {
		return conditions;
	}
}
