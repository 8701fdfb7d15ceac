package com.fentelor.xkms.client;

import com.fentelor.messaging.MessageProvider;
import com.fentelor.xpath.XPath;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.w3c.dom.Document;
import org.xmltrustcenter.verifier.TrustVerificationException;
import org.xmltrustcenter.verifier.TrustVerifier;

/**
 * Message provider of the XKMS requests: requests are signed at the root,
 * responses carry their signature as the last child of the root, made with
 * the key of the XKMS trust point.
 */
public class XKMSProvider extends MessageProvider {

	private static MessageProvider defaultProvider;

	private TrustVerifier verifier = new TrustPointVerifier();

	public static MessageProvider getDefaultProvider() {
		if (defaultProvider == null) {
			defaultProvider = new XKMSProvider();
		}
		return defaultProvider;
	}

	public TrustVerifier getDefaultTrustVerifier() {
		return this.verifier;
	}

	public XPath getRequestSignatureLocation(Document request) {
		return ROOT_ELEMENT_XPATH;
	}

	public XPath getResponseSignatureLocation(Document response) {
		return LAST_CHILD_XPATH;
	}

	/**
	 * Trusts exactly the key of the trust point resource (XKMSCommon.getResponseVerifyingKey).
	 */
	static class TrustPointVerifier implements TrustVerifier {

		public void verifyTrust() throws TrustVerificationException {
			throw new TrustVerificationException("response is not signed");
		}

		public void verifyTrust(PublicKey key) throws TrustVerificationException {
			PublicKey trusted;
			try {
				trusted = XKMSCommon.getResponseVerifyingKey();
			} catch (Exception e) {
				throw new TrustVerificationException(e);
			}
			if (key == null || !Arrays.equals(trusted.getEncoded(), key.getEncoded()))
				throw new TrustVerificationException("response not signed by the XKMS trust point");
		}

		public void verifyTrust(PublicKey key, String keyName) throws TrustVerificationException {
			verifyTrust(key);
		}

		public void verifyTrust(X509Certificate[] chain) throws TrustVerificationException {
			verifyTrust(chain[0].getPublicKey());
		}
	}
}
