package com.fentelor.xkms.tools;

/**
 * UsageException - Thrown when command-line arguments are incorrect...
 */

class UsageException extends IllegalArgumentException {
	public UsageException() {
		super();
	}
	public UsageException(String message) {
		super(message);
	}
}
