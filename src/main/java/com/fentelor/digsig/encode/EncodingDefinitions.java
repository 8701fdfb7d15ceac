package com.fentelor.digsig.encode;

/**
 * Definitions for encoding utility.
 */

public interface EncodingDefinitions
{
    /**
     * Identifier is to use base64 encoding
     */
    int BASE64_ENCODING=1;
    /**
     * Identifier is to use base hex encoding
     */
    int BINHEX_ENCODING=BASE64_ENCODING+1;

    /**
     * Encoder identifier for base64.
     */

    public static final String BASE64="Base64";

    /**
     * Encoder identifier for bin hex.
     */

    public static final String BINHEX="binhex";
    /**
     * XML Namespace URI for base64 encoding/decdoding
     */
    public static final String BASE64_NAMESPACE_URI=
        "http://www.w3.org/2000/09/xmldsig#base64";
    /**
     * XML Namespace URI for bin hex encoding/decoding.
     */
    public static final String BINHEX_NAMESPACE_URI=
        "http://www.w3.org/2000/09/xmldsig#binhex";
}
