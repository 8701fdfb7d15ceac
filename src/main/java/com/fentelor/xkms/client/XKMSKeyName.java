package com.fentelor.xkms.client;

import com.fentelor.xmlsig.elements.KeyName;

/**
 * The KeyName given to an XKMS request.
 */
public class XKMSKeyName
    extends KeyName {

    public XKMSKeyName(String keyName) {
        super(keyName);
    }
}
