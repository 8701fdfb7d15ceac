/*
 * The header fields that every request exposes: ID, major and minor version, issue instant,
 * respondWith QNames, version string and authenticity.
 */
package com.fentelor.saml.protocol;

import com.fentelor.datatypes.QName;
import com.fentelor.saml.assertions.Authenticity;
import com.fentelor.saml.assertions.IDType;

import java.util.Date;

public interface BaseRequest {

	public IDType getRequestID();

	public int getMajorVersion();
	
	public int getMinorVersion();

	public Date getIssueInstant();
	
	public QName[] getRespondWith();
	
	public String getSAMLVersion();
	
	public Authenticity getAuthenticity();
}
