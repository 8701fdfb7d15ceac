package com.fentelor.xkms.client;

import org.w3c.dom.Document;

/**
 * Thrown when the service reports an unsuccessful result.
 */
public class XKMSServiceFailureException
    extends XKMSException {

    // package specific constructor. called from xkms library
    XKMSServiceFailureException(Document resultDoc) {
        super(resultDoc);
    }
}
