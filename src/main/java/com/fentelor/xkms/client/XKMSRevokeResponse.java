/*
 * Wraps the service's reply to a revoke request; construction throws XKMSServiceFailureException
 * when success is false, so every built instance stands for a successful result.
 */
package com.fentelor.xkms.client;

import com.fentelor.messaging.AbstractResponse;
import com.fentelor.messaging.XmlRequest;

import org.w3c.dom.Document;

/**
 * Response to a revoke request.
 */
public class XKMSRevokeResponse
    extends AbstractResponse {

    // package specific constructor
     XKMSRevokeResponse(XmlRequest req,boolean success, Document resultDoc) throws
        XKMSMalformedResponseException, XKMSServiceFailureException {

        super(req, resultDoc);
        if (!success)
            throw new XKMSServiceFailureException(resultDoc);
    }
}
