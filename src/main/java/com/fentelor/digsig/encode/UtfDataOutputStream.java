package com.fentelor.digsig.encode;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Data output stream for writing UTFData.
 *
 * <p>This is basically a simple wrapper that lets writeUTF
 * operations occur without writing the two byte length
 * field.</p>
 *
 */

public class UtfDataOutputStream
    extends DataOutputStream
{

    /**
     * Creates a new data output stream to write data to the specified
     * underlying output stream. The counter <code>written</code> is
     * set to zero.
     *
     * @param   out   the underlying output stream, to be saved for later
     *                use.
     */

    public UtfDataOutputStream(OutputStream out){
        super(out);

    }


    /**
     * Utility method that returns the number of bytes UTF chars
     * are encoded in.
     */

    public static int UTFBytes(char unicode)
    {
        if(unicode <=0x007F)
            {
                return 1;
            }
        if(unicode <=0x07ff)
            {
                return 2;
            }
        else
            {
                return 3;
            }
    }

    /**
     * Utility method that returns the number of bytes UTF chars
     * are encoded in.
     */

    public static int UTFBytes(String str)
    {
        int result=0;
        for(int i=0;i< str.length() ; i++) {
            result += UTFBytes(str.charAt(i));
         }
        return result;
    }

    /**
     * Writes a character out using UTF escapes.  Characters up to
     * 0x007F are written as a single byte, characters up to 0x07FF
     * as two bytes, and all others as three bytes.
     *
     * @return the size of the character on the output.
     */

    public int writeUTFOnly(char str)
        throws IOException
    {
        if(str <=0x007F) {
            write(str);
            return 1;
        }
        if(str <=0x07ff) {
            int first= 0xC0 | (str >> 6);
            int second= 0x80 | (str & 0x3f);

            write(first);
            write(second);
            return 2;
        }
        else {
            int first= 0xE0 | (str >> 12);
            int second= 0x80 | ((str >> 6) & 0x3f) ;
            int third= 0x80 | (str & 0x3f);

            write(first);
            write(second);
            write(third);
            return 3;
        }

    }

    /**
     * Writes characters out using UTF escapes.
     *
     * @return the size of the gathered characters on the output.
     */

    public   int writeUTFOnly(String str)
        throws IOException
    {
        StringBuffer buff= new StringBuffer();
        buff.setLength(0);
        int result=0;
        for(int i=0;i< str.length(); i++) {
            result += writeUTFOnly(str.charAt(i));
        }
        return result;
    }

}
