package com.fentelor.messaging;

/**
 * Thrown when a provider refuses to send a request over a transport
 * that is not private.
 */
public class InsecureTransportException extends Exception {

    public InsecureTransportException() {
    }
}
