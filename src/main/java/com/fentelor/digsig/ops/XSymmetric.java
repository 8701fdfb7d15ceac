/*
 * Base type for symmetric ciphers that encrypt and decrypt byte arrays with a raw key. When the
 * class loads, it builds each listed cipher class by name and registers it with addXAlgorithm.
 * getXSymmetric then looks up an algorithm by URI and checks its type.
 */
package com.fentelor.digsig.ops;

import java.security.NoSuchAlgorithmException;

public abstract class XSymmetric extends XAlgorithm {    
    //Installed encryption algorithms

    private static final String[] encrypt_algorithms =
        new String[]{ "com.fentelor.digsig.ops.X3DES" };

    static {
        for(int i = 0; i < encrypt_algorithms.length; i++) {
            try {
                Class c = Class.forName(encrypt_algorithms[i]);
                XSymmetric encrypt = (XSymmetric)c.newInstance();
                addXAlgorithm(encrypt);
            } catch (Exception e) {
                // A class that cannot be loaded or built is reported and skipped, so the remaining
                // entries still register.
                e.printStackTrace();
            }
        }
    }

    public abstract byte[] encrypt(byte data[], byte key[]);
    public abstract byte[] decrypt(byte data[], byte key[]);
    public static final XSymmetric getXSymmetric(String uri) 
        throws NoSuchAlgorithmException {
        XAlgorithm alg = getXAlgorithm(uri);
        if (alg == null) throw new NoSuchAlgorithmException(uri);
        if (!(alg instanceof XSymmetric)) {
            throw new NoSuchAlgorithmException(uri + " is not of type XSymmetric");
        }
        return (XSymmetric)alg;
    }

}
