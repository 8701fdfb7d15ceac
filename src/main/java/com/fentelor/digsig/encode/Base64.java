package com.fentelor.digsig.encode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * An encoder/decoder class that translates between binary data and text that
 * can be represented in XML. To be on the safe side, base64 data will be
 * restricted to printable ASCII values.
 *
 * <h3>Black Box Rules</h3>
 *
 * <p> The decoding and encoding operations are characterized by these
 * black box rules.
 * <ol>
 *
 *    <li> The translation from binary data to base 64 is
 *      <code>encode()</code>.</li>
 *
 *    <li> Base 64 data is a set of elements assembled from the upper case
 *        letters {A-Z}, the lower case letters {a-z}, the digits {0-9},
 *        the plus {+}, and the slash {/}.</li>
 *
 *    <li> The encoded text is padded with <code>=</code> characters so
 *        that its last line is a multiple of four characters long.</li>
 *
 *    <li> The translation from base 64 to binary data is
 *          <code>decode()</code>.</li>
 *
 *    <li> Characters outside the base 64 alphabet (such as white space)
 *          are ignored by the <code>decode()</code> operation, which stops
 *          at the first <code>=</code> character.</li>
 *
 * </ol>
 */

public class Base64
    implements EncodingDefinitions
{

    /**
     * The encodings characters as a string.
     */

    public static final String base64String =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz" +
        "0123456789+/=" ;




    /**
     * base64 encoding.
     */

    public static final char base64Digits [] =
        base64String.toCharArray();


   /**
     * Reverse lookup table for base64 decoding; -1 marks characters
     * outside the alphabet.
     */

    public static final byte base64Values [] =
        getBase64Values();


    public static byte[] getBase64Values() {
        byte[] bv = new byte[125];
        Arrays.fill(bv,(byte) -1);
        for(byte i=0;i<base64Digits.length;i++) {
            bv[base64Digits[i]] =i;
        }
        return bv;
    }

    /**
     * Maximum width for a base 64 line in characters.
     */

    int MAX_LINE_LENGTH= 72;




   /**
     * Obtain some kind of buffer.
     */

    private static ByteArrayOutputStream getBAOS(int size) {
        return new ByteArrayOutputStream(size);
    }

    private static void releaseBAOS(ByteArrayOutputStream buff) {
        try {
            buff.close();
        }
        catch(java.io.IOException ie) {
            // ignore
        };

    }

    private static StringBuffer getStringBuffer(int size) {
        return  new StringBuffer(size);
    }

    private static void releaseStringBuffer(StringBuffer buff) {
    }



    /**
     * Convert a base64 encoded string to a vector of octets.
     *
     * @param bstr the base64 encoded string containing 0 or more octets.
     * @return the decoded octets
     */

    public static byte []  decode(String bstr)
    {

        ByteArrayOutputStream buff=
            getBAOS(bstr.length()*6/8+3);


        int datum=0;
        int count=0;
        for(int i=0;i< bstr.length(); i++){
            char ch= bstr.charAt(i);

            if(ch>=base64Values.length)
                continue;

            byte code  =base64Values[ch];
            if( code < 0)
                continue;

            if(code >= 64)
                break;

            datum= (datum << 6) | code;
            count += 6;

            if(count >=  8) {
                int bits= (datum >> (count-8)) & 0x00FF;
                buff.write(bits);

                count-=8;
            }
        }

        byte [] ret= buff.toByteArray();

        releaseBAOS(buff);

        return ret;
    }


    /**
     * Convert from octets to base64 text.
     * @param octets the blob of data to encode.
     */

    public static String encode(byte [] octets)
    {
        return encode(octets,72,"\r\n");
    }


    /**
     * Convert from octets to base64 text.
     * @param octets the blob of data to encode.
     * @param maxWidth The maximum number of characters to emit before
     *    starting a new line. This number does not include the terminating
     *    new-line.
     *
     * @param eLn the string representing the end-of-line string.
     */

    public  static  String  encode(byte []  octets,
                                   int     maxWidth,
                                   String  eLn )
    {
        if(eLn== null)
            eLn= "";

        StringBuffer  buf=
            new StringBuffer();

        int got;

        int word= 0;
        int count=0;
        int width=0;

        for( int i=0;i < octets.length ; i++ ){
            word = ( word << 8 ) | ( octets[i] & 255) ;
            count += 8;

            while(count >= 6){
                got= ((word >> (count -6)) & 0x3F);

                buf.append(base64Digits[got]);

                count -= 6;
                width++;

                if(width >= maxWidth ) {
                    width= 0;
                    buf.append(eLn);
                }
            }
        }

        if(count > 0) {

            got= ((word << (6 -count)) & 0x3F);

            buf.append(base64Digits[got]);
            width++;
        }

        switch(width %4) {
        case 0: break;
        case 1: buf.append("===");
            break;
        case 2: buf.append("==");
            break;
        case 3: buf.append("=");
            break;
        }


        return buf.toString();
    }

    private static byte[] slurpBinary(String fileName) throws IOException {
        File fil= new File(fileName);
        byte [] fileData = new byte[(int) fil.length() ];

        InputStream   is
            = new FileInputStream(fileName);

        try {
            is.read(fileData);
        }
        finally {
            is.close();
        }

        return fileData;
    }

    static final byte[] TEST_DATA={
        0x01, 0x02, 0x03, 0x00, 0x00, 0x00, -0x01, -0x01, -0x01, -0x01
    };

    /**
     * Test harness.
     */

    public static void main(String args[])
    {
        try {
            System.out.println(
                               new StringBuffer().append("running ")
                               .append(Base64.class)
                               .append(".main()").toString());

            System.out.println("argc=" + args.length );

            // round-trip each file named on the command line
            for( int i=0 ; i < args.length ; i++ ){
                System.out.println("   [" + i + "] "
                                   + args[i] );

                byte[] data= slurpBinary(args[i]);

                String bs= encode(data);

                System.out.println(bs);

                byte [] tData= decode(bs);

                if(Arrays.equals(tData,data))
                    System.out.println("\nPASS!!");
                else
                    System.out.println("\n### FAIL: testData != TEST_DATA!!");
                System.out.println("\n\n");



            }

            System.out.println("\n\nTEST_DATA");
            String bs= encode(TEST_DATA);
            System.out.println(bs);
            byte [] testData= decode(bs);
            System.out.println("\n\n");

            if(Arrays.equals(testData,TEST_DATA))
                System.out.println("PASS!!");
            else
                System.out.println("### FAIL: testData != TEST_DATA!!");
          }
        catch (Throwable t)
            {
                t.printStackTrace(System.out);
            }
    }
}
