package com.fentelor.messaging;

import com.fentelor.xmlsig.KeyInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The outcome of one check of a response: its kind ("transport" for the
 * SSL server certificates, "signature" for a signature in the message),
 * the key information that was checked and, if the check failed, why.
 */
public class MessageValidity {

    private String kind;
    private KeyInfo keyInfo;
    private Exception invalidity;

    public MessageValidity( Document message, String kind, KeyInfo keyInfo, Exception invalidity ) {
        this.kind = kind;
        this.keyInfo = keyInfo;
        this.invalidity = invalidity;
    }

    /**
     * For a signature check; the signature element and the elements it
     * references are not kept.
     */
    public MessageValidity( Document message, String kind, KeyInfo keyInfo, Exception invalidity,
                            Element signature, Element[] referenced ) {
        this(message, kind, keyInfo, invalidity);
    }

    /**
     * Marks the check as failed for the given reason.
     */
    public void setInvalid( Exception reason ) {
        this.invalidity = reason;
    }

    public boolean isValid() {
        return invalidity == null;
    }

    /**
     * Why the check failed, or <code>null</code> if it passed.
     */
    public Exception getException() {
        return invalidity;
    }

    public String getKind() {
        return kind;
    }

    public KeyInfo getKeyInfo() {
        return keyInfo;
    }
}
