package com.fentelor.profile;

/** Thrown when a requested attribute is not present
 *
 *
 */
public class InformationNotPresentException extends RuntimeException {

    public InformationNotPresentException () { }
    public InformationNotPresentException (String msg) { super(msg); }

}
