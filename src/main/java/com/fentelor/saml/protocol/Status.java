/*
 * Holds a status code, with an optional message and detail. There are no setters, so the values
 * are fixed when the object is constructed.
 */
package com.fentelor.saml.protocol;

public final class Status {
	private StatusCode statusCode;
	/**
	 * The message and detail stay null when a constructor leaves them out; for example, new
	 * Status(StatusCode.Success) has both set to null.
	 */
	private String statusMessage = null;
	private StatusDetail statusDetail  = null;

 	public Status(StatusCode sc) {
		statusCode = sc;
	}
	public Status(StatusCode sc, StatusDetail sd) {
		statusCode = sc;
		statusDetail = sd;
	}
	public Status(StatusCode sc, String msg) {
		statusCode = sc;
		statusMessage = msg;
	}
	public Status(StatusCode sc, String msg, StatusDetail sd) {
		statusCode = sc;
		statusDetail = sd;
		statusMessage = msg;
	}
	public StatusCode getStatusCode() {
		return statusCode;
	}
	public String getStatusMessage() {
		return statusMessage;
	}
	public StatusDetail getStatusDetail() {
		return statusDetail;
	}
}
