/*
 * Wraps the result of a recover request, keeping the recovered private key and key name for this
 * package only.
 */
package com.fentelor.xkms.client;

import com.fentelor.messaging.AbstractResponse;
import com.fentelor.messaging.XmlRequest;

import java.security.PrivateKey;

import org.w3c.dom.Document;

/**
 * Response to a recover request.
 */
public class XKMSRecoverResponse
        extends AbstractResponse {

    PrivateKey privKey;
    String keyName;

    XKMSRecoverResponse(XmlRequest req, boolean success, Document resultDoc,
                        PrivateKey privateKey, String keyName) throws
            XKMSMalformedResponseException, XKMSServiceFailureException {

        super(req, resultDoc);
        // Throws on an unsuccessful result, so a built response always carries the values passed
        // in.
        if (!success) {
            throw new XKMSServiceFailureException(resultDoc);
        }
        this.privKey = privateKey;
        this.keyName = keyName;
    }
}
