package com.fentelor.xkms.client;

import org.w3c.dom.Document;

/**
 * Thrown when a response fails the client's checks.
 */
public class XKMSMalformedResponseException
    extends XKMSException {

    // package specific constructor. called from xkms library
    XKMSMalformedResponseException(String s, Document response) {
        super(s, response);
    }

    // package specific constructor. called from xkms library
    XKMSMalformedResponseException(Exception cause, Document response) {
        super(cause, response);
    }
}
