package com.fentelor.c14n;

/**
 * Thrown when a node cannot be canonicalized.
 */
public class CanonicalizationException extends Exception {
    /**
     * Creates a new {@link CanonicalizationException} object.
     */
    public CanonicalizationException() {
    }

    /**
     * Creates a new {@link CanonicalizationException} object.
     *
     * @param message the detail message.
     */
    public CanonicalizationException(String message) {
        super(message);
    }
}
