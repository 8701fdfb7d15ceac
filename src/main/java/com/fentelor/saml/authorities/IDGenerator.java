/*
 * A shared single instance hands out assertion, request and response IDs. Each ID is a new IDType
 * built from the string form of UUID.generate().
 */
package com.fentelor.saml.authorities;

import com.fentelor.saml.assertions.IDType;
import com.fentelor.uuid.UUID;

public class IDGenerator {
	private static IDGenerator generator = null;

	private IDGenerator() {

	}

	public static IDGenerator getInstance() {
		if (generator == null)
			generator = new IDGenerator();
		return generator;
	}

	public IDType getNewAssertionID() {
		return newID();
	}
	public IDType getNewRequestID() {
		return newID();
	}
	public IDType getNewResponseID() {
		return newID();
	}
	
	/**
	 * All three public getters call this, so every kind of ID has the same format.
	 */
	private IDType newID() {
		return new IDType(UUID.generate().toString());
	}

}
