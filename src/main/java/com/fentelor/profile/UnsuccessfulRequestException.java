/*
 * Thrown when a response parses but does not report success; its message is the ErrorInfo text, or
 * the Result text when there is none, and the response stays available.
 */
package com.fentelor.profile;

import com.fentelor.messaging.XmlMessageException;

import org.w3c.dom.Document;

public class UnsuccessfulRequestException extends XmlMessageException {

	ProfileResponse resp;
	
	public UnsuccessfulRequestException(Document doc, ProfileResponse resp) {
		super((resp.getErrorMessage() == null ? resp.getResult() : resp.getErrorMessage()), doc);
		this.resp = resp;
	}

	public ProfileResponse getProfileResponse() {
		return this.resp;
	}
}
