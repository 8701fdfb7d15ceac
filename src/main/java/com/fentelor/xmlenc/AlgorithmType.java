/*
 * Pairs each XML Encryption algorithm URI with the JCE transformation name used for it. The two
 * constants are the only instances, and getInstance finds one by URI through a lazily filled
 * table.
 */
package com.fentelor.xmlenc;

import java.util.HashMap;

public final class AlgorithmType {

    private AlgorithmType(String uri, String algorithm) {
        this.uri = uri;
        this.algorithm = algorithm;
    }
    
    public String getJceAlgorithm() {
        return algorithm;
    }
    
    public String getUri() {
        return uri;
    }
    
    private final String uri;
    private final String algorithm;
    
    public static final AlgorithmType TRIPLEDES =
        new AlgorithmType("http://www.w3.org/2001/04/xmlenc#tripledes-cbc",
                          "DESede/CBC/NoPadding");

    public static final AlgorithmType RSA1_5 =
        new AlgorithmType("http://www.w3.org/2001/04/xmlenc#rsa-1_5",
                          "RSA");
    
    private static HashMap map = null;
    
    /**
     * Synchronized so the table is built once even when several callers arrive first at the same
     * time. A URI matching neither constant returns null.
     */
    public static synchronized AlgorithmType getInstance(String uri) {
        if (map == null) {
            map = new HashMap();
            map.put(TRIPLEDES.getUri(), TRIPLEDES);
            map.put(RSA1_5.getUri(), RSA1_5);
        }
        return (AlgorithmType) map.get(uri);
    }
}
