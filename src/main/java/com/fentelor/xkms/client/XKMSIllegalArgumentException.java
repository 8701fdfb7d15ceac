package com.fentelor.xkms.client;

import org.w3c.dom.Document;

/**
 * Thrown when an argument or key passed to the XKMS client is not valid.
 */

public class XKMSIllegalArgumentException extends XKMSException {

    XKMSIllegalArgumentException(String str) {
        super(str);
    }

    XKMSIllegalArgumentException(Exception e) {
        super(e);
    }

    XKMSIllegalArgumentException(String s, Document response, Exception cause) {
        super(s, response, cause);
    }

}
