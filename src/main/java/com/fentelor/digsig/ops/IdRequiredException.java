package com.fentelor.digsig.ops;

import java.security.SignatureException;

/**
 *
Denotes an attempt to sign or reference an
object that does not have an "Id" attribute.
 */

public class IdRequiredException extends SignatureException {
    public IdRequiredException(String msg) {
        super(msg);
    }

}
