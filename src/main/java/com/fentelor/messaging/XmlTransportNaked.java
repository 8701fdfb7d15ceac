package com.fentelor.messaging;

import java.net.URL;

/**
 * Sends the request document as it is, without an envelope, in an HTTP POST.
 */
public class XmlTransportNaked extends AbstractTransport {

    public XmlTransportNaked( URL url ) {
        super(url);
    }
}
