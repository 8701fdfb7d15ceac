package com.fentelor.digsig.ops;

import java.security.SignatureException;

/**
 *  Tells you that you specified an unsupported algorithm.
 */
public class InvalidAlgorithmException extends SignatureException {
    public InvalidAlgorithmException(String msg) {
        super(msg);
    }
}
