/*
 * Defines an unchecked exception, a subclass of IllegalArgumentException, that can carry another
 * throwable. When it wraps one, its message is the wrapped throwable's toString. Each of the three
 * printStackTrace overrides prints this class's name and then the wrapped trace in place of its
 * own.
 */
package com.prinenex.xpath;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Unchecked exception class that can wrap a nested exception.
 */
public class XPathException
extends IllegalArgumentException {
    /**
     * Set only by the Throwable constructor and null otherwise; it decides which trace the
     * printStackTrace overrides print.
     */
    Throwable nested;

    public XPathException() {
    }
  
    public XPathException( String message) {
        super( message);
    }
  
    public XPathException( Throwable nested) {
        super( nested.toString());
        this.nested = nested;
    }
  
    public Throwable getNestedException() {
        return this.nested;
    }
  
    public void printStackTrace() {
        System.err.print(getClass().getName() + ": ");
        if (nested == null) {
            super.printStackTrace();
        } else {
            nested.printStackTrace();
        }
    }
  
    public void printStackTrace(PrintStream ps) {
        ps.print(getClass().getName() + ": ");
        if (nested == null) {
            super.printStackTrace(ps);
        } else {
            nested.printStackTrace(ps);
        }
    }
  
    public void printStackTrace(PrintWriter pw) {
        pw.print(getClass().getName() + ": ");
        if (nested == null) {
            super.printStackTrace(pw);
        } else {
            nested.printStackTrace(pw);
        }
    }
}
