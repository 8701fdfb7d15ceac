package com.fentelor.digsig.encode;


/**
 * Helper methods for internal use.
 */

public class EncodingHelper
    implements EncodingDefinitions
{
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

    /**
     * Obtain the namespace URI associated with a particular encoding id.
     */
    public static final String getEncoderNamespaceURI(int id) {
        switch(id) {
        case  BINHEX_ENCODING:
            return EncodingHelper.BINHEX_NAMESPACE_URI;
        case BASE64_ENCODING:
        default:
            return EncodingHelper.BASE64_NAMESPACE_URI;
        }
    }


    /**
     * Obtain the encoder associated with a particular encoding id.
     * @param id the encoding ID
     */
    public static final String getEncoderName(int id) {
        switch(id) {
        case  BINHEX_ENCODING:
            return EncodingHelper.BINHEX;
        case BASE64_ENCODING:
        default:
            return EncodingHelper.BASE64;
        }
    }

    /**
     * Obtain the encoding id associated with a particular encoder name.
     */

    public static final int getEncodingId(String name) {
        if (name.equals(BINHEX)) {
            return BINHEX_ENCODING;
        }
        else {
            return BASE64_ENCODING;
        }
    }

    /**
     * Convert an encoded string to a vector of octets.
     *
     * @param bstr the encoded string containing 0 or more octets.
     * @param encoding the encoding to use
     * @return the decoded octets
     */

    public static final byte []  decode(String bstr,
                                        int encoding)
    {
        switch(encoding) {
        case BINHEX_ENCODING:
            return hexbin(bstr);
        case BASE64_ENCODING:
        default:
            bstr= removeWhiteSpace(bstr);
            return Base64.decode(bstr);
        }
    }

    private static String removeWhiteSpace(String bstr) {
        int blen= bstr.length();
        StringBuffer buf= new StringBuffer(blen);
        for(int i=0;i<blen ;i++) {
            char c= bstr.charAt(i);
            switch(c) {
            case ' ':
            case '\n':
            case '\r':
            case '\t':
                break;
            default:
                buf.append(c);
                break;
            }
         }
        return buf.toString();
    }


    /**
     * Convert from octets to encoded text.
     * @param octets the blob of data to encode.
     * @param encoding the encoding to use
     */

    public static final String  encode(byte []  octets, int encoding)
    {
        switch(encoding) {
        case BINHEX_ENCODING:
            return binhex(octets);
        case BASE64_ENCODING:
        default:
            String encoded= Base64.encode(octets);
            encoded=removeWhiteSpace(encoded);
            return encoded;
        }
    }


    /**
     * Write bytes to string by hex representation, low nibble first.
     * @param data the data to encode as an ASCII string
     */
    public static final String binhex(byte[] data) {
        char[] cbuffer= new char[data.length* 2];
        for (int i= 0; i < data.length; i++) {
            byte b1=  (byte) (data[i] & 0x0f);
            byte b2=  (byte) ((data[i] >> 4) & 0x0f);
            cbuffer[i * 2]= (b1 < 10) ? (char) ('0' + b1) : (char) ('A' + b1 - 10);
            cbuffer[i * 2+1]= (b2 < 10) ? (char) ('0' + b2) : (char) ('A' + b2 - 10);
        }
        return new String(cbuffer);
    }


    /**
     * hex string to binary data
     * @param hexstr  the hex encoded binary data
     * @return bytes containing binary data
     */

    public static final byte[] hexbin(String hexstr) {
        byte ret[]= new byte[hexstr.length() / 2];
        for (int i= 0; i < hexstr.length(); i+=2) {
            char c1= hexstr.charAt(i);
            char c2= hexstr.charAt(i+1);
            byte b1=  (c1 >= 'A') ? (byte) (c1 - 'A' + 10) : (byte) (c1 - '0');
            byte b2=
                (byte) (((c2 >= 'A') ? (byte) (c2 - 'A' + 10) : (byte) (c2 - '0')) << 4);
            ret[i/2]= (byte) (b1 | b2);
        }
        return ret;
    }

    /**
     * Utility used to test for data equality.
     * @param b1 a blob of data
     * @param b2 another blob of data
     * @return true if the data matched
     */

    public static final boolean equalBlobs(byte [] b1, byte [] b2)
    {
        if(b1.length != b2.length)
            return false;

        for(int i=0;i< b1.length ; i++) {
            if(b1[i] != b2[i])
                return false;
         }
        return true;
    }

}
