package com.fentelor.messaging;

/**
 * Selects message-level security (WS-Security) for a transport: when set
 * with {@link AbstractTransport#setMessageSecurity setMessageSecurity()},
 * requests are signed and encrypted and responses verified and decrypted
 * through {@link SOAPMessage}.
 */
public class MessageSecurity {

    public MessageSecurity() {
    }
}
