/*
 * Stand-in for the outside trust verifier's exception (org.xmltrustcenter.verifier), which is not
 * available. Written from its callers; a GeneralSecurityException so it passes where those do.
 */
package org.xmltrustcenter.verifier;

import java.security.GeneralSecurityException;

public class TrustVerificationException extends GeneralSecurityException
{
	public TrustVerificationException()
	{
	}

	public TrustVerificationException(String msg)
	{
		super(msg);
	}

	public TrustVerificationException(Exception cause)
	{
		super(cause);
	}
}
