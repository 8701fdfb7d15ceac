/*
 * Converts between byte arrays and base 64 text, using a 64-character alphabet plus '=' for
 * padding. encode packs input bytes into an int bit buffer and emits one alphabet character per 6
 * bits, inserting a newline every 72 characters. decode reverses this through a lookup table built
 * once from the same alphabet string, so the two directions always agree. main is a round-trip
 * check: it encodes and decodes each file named on the command line and a fixed test array, then
 * prints PASS or FAIL.
 */
package com.fentelor.datatypes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Base 64 encoding and decoding for strings and byte arrays.
 *
 */
public class Base64 {

    private static final String base64String =
	"ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
	"abcdefghijklmnopqrstuvwxyz" +
	"0123456789+/=";
    private static final char[] base64Digits = base64String.toCharArray();
    private static final byte[] base64Values = getBase64Values();
    private static final int MAX_LINE_LENGTH = 72;

    private static byte[] getBase64Values() {
	// The table is indexed directly by char. 'z' is 122, the highest alphabet character, so 125
	// entries suffice, and every other slot stays -1 to mark a non-alphabet character.
	byte[] result = new byte[125];   // max value is 'z'

	Arrays.fill(result, (byte) -1);

	for (byte i=0; i < base64Digits.length; i++) {
	    // '=' lands at index 64, which decode treats as the end marker.
	    result[base64Digits[i]] = i;
	}

	return result;
    }

    private Base64() {}

    private static ByteArrayOutputStream
    getBAOS(int initialLength) {
	return new ByteArrayOutputStream(initialLength);
    }

    private static void
    releaseBAOS(ByteArrayOutputStream baos) {
	try {
	    baos.close();
	}
	catch (IOException ignored) {}
    }


    private static StringBuffer
    getStringBuffer(int initialLength) {
	return new StringBuffer(initialLength);
    }

    private static void
    releaseStringBuffer(StringBuffer stringBuffer) {
    }


    public static byte[] decode(final String encoded) {
	ByteArrayOutputStream baos =
	    getBAOS(encoded.length()* 6/8 + 3);

	int buffer = 0;

	int goodBits = 0;

	for (int i=0; i < encoded.length(); ++i) {
	    char ch = encoded.charAt(i);

	    // Characters outside the table or mapped to -1, such as line separators, are skipped
	    // rather than rejected.
	    if (ch >= base64Values.length) continue;

	    final byte value = base64Values[ch];

	    if (value < 0) continue;

	    if (value >= 64)     // '=' seen
		break;

	    // Only the low goodBits bits are ever read, and goodBits stays below 14, so bits shifted
	    // out of the int are never needed.
	    buffer <<= 6;
	    buffer |= value;
	    goodBits += 6;
	    if (goodBits >= 8) {
		// Emits the oldest 8 buffered bits. For "TQ==": T=19 and then Q=16 give buffer 1232 with
		// 12 bits, (1232>>4)&0xff = 77, and the remaining 4 bits are dropped when '=' ends the
		// loop.
		baos.write((buffer >> goodBits - 8) & 0xff);
		goodBits -= 8;
	    }
	}

	byte[] result = baos.toByteArray();
	releaseBAOS(baos);
	return result;
    }


    public static String encode(byte[] data) {
	return encode(data, MAX_LINE_LENGTH, "\n");
    }


    private static String
    encode(byte[] data, int maxLineLength, String lineSeparator) {

	if (lineSeparator == null) lineSeparator = "";

	final StringBuffer result = getStringBuffer(data.length * 4/3 + 3);
    
	int buffer = 0;
	int goodBits = 0;
	int lineLen = 0;

	// Every 3 input bytes yield exactly 4 characters, because 24 bits split into four 6-bit
	// groups.
	for (int i=0; i < data.length; i++) {
	    buffer <<= 8;   // shift over one byte
	    buffer |= (data[i] & 0xff);   // add next byte
	    goodBits += 8;   // have 8 more good bits

	    while (goodBits >= 6) {   // extract 6-bit chunks
		final int value =
		    ((buffer >> (goodBits-6)) & 0x3f);
		result.append(base64Digits[value]);
		goodBits -= 6;

		// Counts characters on the current line and appends the separator after every
		// maxLineLength of them, so encode(data) wraps at 72.
		if (++lineLen >= maxLineLength) {
		    lineLen = 0;
		    result.append(lineSeparator);
		}
	    }
	}

	// append left over bits
	if (goodBits > 0) {
	    // Left-aligns the remaining 2 or 4 bits in a 6-bit group and zero-fills the rest. For the
	    // single byte 77 this gives 16 ('Q') after the 'T' already emitted.
	    int value = (buffer << (6-goodBits)) & 0x3f;
	    result.append(base64Digits[value]);
	    lineLen++;
	}

	// need to append padding characters
	switch(lineLen % 4) {
	// Pads the output to a multiple of four characters, counted from the current line start. A
	// single byte ends at lineLen 2 and gets "==", giving "TQ==". Because 72 is a multiple of 4,
	// resetting lineLen at each line break does not change the remainder.
	case 1: result.append("===");
	    break;
	case 2: result.append("==");
	    break;
	case 3: result.append("=");
	    break;
	}

	String resultString = result.toString();   // copy data into a String

	releaseStringBuffer(result);
	return resultString;
    }



    // throws any I/O errors
    private static byte[]
    slurpBinary(String fileName)
	throws IOException {

	final File file = new File(fileName);
	final byte[] result = new byte[(int)file.length()];

	final InputStream is = new FileInputStream(fileName);
	try {
	    is.read(result);
	}
	finally {
	    is.close();
	}

	return result;
    }


    static final byte[] TEST_DATA =
	{ 1, 2, 3, 0, 0, 0, (byte)0xff, (byte)0xff,
	  (byte)0xff, (byte)0xff };

    public static void main(String[] args) {
	try {
	    System.out.println(
		"running " + Base64.class + ".main()");

	    System.out.println("argc=" + args.length);

	    for (int i=0; i < args.length; ++i) {
		System.out.println("   [" + i + "] " + args[i]);

		byte[] data = slurpBinary(args[i]);
		String base64String = encode(data);
		System.out.println(base64String);

		// Decoding the wrapped output works because decode skips the newline separators.
		byte[] tData = decode(base64String);

		if (Arrays.equals(tData, data))
		    System.out.println("\nPASS!!");
		else
		    System.out.println("\n### FAIL: testData != TEST_DATA!!");
		System.out.println("\n\n");
	    }


	    System.out.println("\n\nTEST_DATA");
	    String encodedTestData = encode(TEST_DATA);
	    System.out.println(encodedTestData);
	    byte[] testData = decode(encodedTestData);

	    System.out.println("\n\n");

	    if (Arrays.equals(testData, TEST_DATA))
		System.out.println("PASS!!");
	    else
		System.out.println("### FAIL: testData != TEST_DATA!!");
	}
	catch (Throwable thro) {
	    thro.printStackTrace(System.out);
	}
    }

}
