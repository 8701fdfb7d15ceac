package com.fentelor.xkms.client;

import com.fentelor.messaging.AbstractRequest;

/**
 * Base request bound to the default XKMS provider
 */

class XKMSRequest
        extends AbstractRequest {

    XKMSRequest() throws XKMSException {
        super(XKMSProvider.getDefaultProvider());
    }
}
