package com.fentelor.digsig.encode;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

/**
 * Added functionality for reading UTF data. In particular, we can
 * use the class to read a single line, a string of a given byte
 * length, or a single UTFChar.
 *
 */

public class UtfDataInputStream
    extends DataInputStream
{


    /**
     * Creates a new data input stream to read data from the
     * specified underlying input stream.
     *
     * @param in   the specified input stream
     */

    public UtfDataInputStream(InputStream in){
        super(in);
    }


    /**
     * Reads a single UTF char.
     *
     * @return the character, or -1 at the end of the stream.
     * @exception  IOException  if an I/O error occurs.
     */

    public int readUTFChar()
        throws IOException
    {
        int c1,c2,c3;
        int result=0;

        c1 =  read();
        if(c1 < 128)
            return c1;

        switch(c1&0xF0) {
        case 0x00:
        case 0x10:
        case 0x20:
        case 0x30:
        case 0x40:
        case 0x50:
        case 0x60:
        case 0x70:
            return c1;
        case 0x80:
        case 0x90:
        case 0xa0:
        case 0xb0:
            throw new UTFDataFormatException("continuation byte encountered first.");
        case 0xc0:
        case 0xd0:
            if((c2=read()) <0) {
                throw new UTFDataFormatException("EOF mid character.");
            }
            result=  ((c1 & 0x1f) << 6) | (c2 & 0x3f);
            return result;
        case 0xe0:
            if((c2=read()) <0) {
                throw new UTFDataFormatException("EOF mid character.");
            }
            if((c3=read()) <0) {
                throw new UTFDataFormatException("EOF mid character.");
            }
            result=  ((c1 & 0x1f) << 12) |  ((c2 & 0x3f) << 6) | (c3 & 0x3f);
            return result;
        case 0xf0:
            throw new UTFDataFormatException("More than three bytes not supoorted.");
        }

        // unreachable
        throw new UTFDataFormatException("Should not get here");
    }


    /**
     * Reads characters into a String until a line termination is encountered.
     * The string does not include the newline character.
     *
     * <p>Note: This method uses <code>readUTFChar</code> which
     * might throw a UTFDataFormatException.</p>
     *
     * @return  A String representing the line read or <code>null</code> if
     *          the end of file was reached before any characters were read.
     * @exception  IOException  if an I/O error occurs.
     */

    public String readUTFLine()
        throws IOException
    {
        StringBuffer buff= new StringBuffer();
        buff.setLength(0);

        int c;

        while((c=readUTFChar()) >= 0) {

            switch(c) {
            case '\n':
                return buff.toString();
            case '\r':
                break;

            default:
                buff.append((char) c);
                break;
            }
        }
        if( buff.length() == 0) {
            return null;
        }
        else {
            return buff.toString();
        }
    }



    /**
     * Reads characters into a String until a bytelimit is reached.
     * @param byteCount the maximum amount of data to consume in translating
     *        to this string.
     *
     * @return  A String representing the characters read.
     * @exception  IOException  if an I/O error occurs.
     */

    public String readUTFString(int byteCount)
        throws IOException

    {
        StringBuffer buff= new StringBuffer();
        buff.setLength(0);

        int c;

        while(byteCount > 0) {
            c=readUTFChar();

            if(c < 0 )
                break;

            buff.append((char) c);

            byteCount -= UtfDataOutputStream.UTFBytes((char) c);

        }

        if( byteCount < 0) {
            throw new UTFDataFormatException("Byte Limit does not match data.");
        }
        else if( buff.length() < 0) {
            return null;
        }
        else {
            return buff.toString();
        }

    }


 }
