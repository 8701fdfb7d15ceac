/*
 * Wraps one arbitrary XML element as a SAML StatusDetail and returns it through a package-private
 * getter. The class is final, so the wrapper cannot be extended.
 */
package com.fentelor.saml;

import com.fentelor.saml.protocol.StatusDetail;

import org.w3c.dom.Element;

/**
 * An extension point of SAML that allows arbitrary XML.
 */

final class StatusDetailImpl extends StatusDetail {

	private Element elem;

	/**
	 * Constructs a status detail object
	 *
	 * @param elem The status detail object will be represented as an xml Element
	 */
	StatusDetailImpl(Element elem) {
		this.elem = elem;
	}

	/**
	 * Gets the XML representation of the StatusDetail.
	 *
	 * @return The status detail object is represented as an xml Element
	 */
	Element getElement() {
		return elem;
	}

}
