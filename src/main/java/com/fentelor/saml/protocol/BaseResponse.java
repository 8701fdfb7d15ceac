/*
 * The header fields that every response exposes: its ID, the ID of the request it answers, major
 * and minor version, issue instant, recipient, version string and authenticity.
 */
package com.fentelor.saml.protocol;

import com.fentelor.saml.assertions.Authenticity;
import com.fentelor.saml.assertions.IDReferenceType;
import com.fentelor.saml.assertions.IDType;

import java.util.Date;

public interface BaseResponse {
	public IDType getResponseID();
    public IDReferenceType getInResponseTo();
	public int getMajorVersion();
	public int getMinorVersion();
	public Date getIssueInstant();
	public String getRecipient();
	
	public String getSAMLVersion();
	
	public Authenticity getAuthenticity();
}
