package com.fentelor.xkms.client;

import org.w3c.dom.Document;

/**
 * Thrown when signature verification fails.
 */
public class XKMSSignatureVerificationException
    extends XKMSException {

    // package specific constructor. called from xkms library
    XKMSSignatureVerificationException(Document resultDoc) {
        super(resultDoc);
    }

    // package specific constructor. called from xkms library
    XKMSSignatureVerificationException(Exception cause) {
        super(cause);
    }

    // package specific constructor. called from xkms library
    XKMSSignatureVerificationException(Exception cause, Document resultDoc) {
        super(cause, resultDoc);
    }

}
