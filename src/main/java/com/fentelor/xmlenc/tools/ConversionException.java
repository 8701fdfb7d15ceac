package com.fentelor.xmlenc.tools;

/**
 * Thrown when a string cannot be turned back into XML.
 */
public class ConversionException extends Exception {

    public ConversionException(String message) {
        super(message);
    }
}
