/*
 * A cursor over the characters of a string for hand-written parsers. Each reading method moves
 * past what it accepts and reports any mismatch as a ParseException that carries the current
 * offset.
 */
package com.prinenex.xml.schema.datatype;

import java.text.ParseException;

class TextInput {

	private int     offset;
	private char[]  data;

	TextInput(String string) {
		data = string.toCharArray();
	}

	boolean eof() {
		return offset >= data.length;
	}


	void advance() {
		offset++;
        }

	/**
	 * Throws at the end of input instead of reading past the array.
	 */
	char current() throws ParseException {
		if (offset == data.length)
			error();
		return data[offset];
	}

	char previous() {
		return data[offset - 1];
	}

	char getChar(char c) throws ParseException {
		if (c != current())
			error();
		advance();
		return c;
	}

	char getDigit() throws ParseException {
		char c = current();
		if (c < '0' || c > '9')
			error();
		advance();
		return c;
	}

	/**
	 * Reads a run of one or more decimal digits and stops before the first non-digit or at the
	 * end; "007" yields 7, and input with no digit is an error.
	 */
	int getInt() throws ParseException {
		boolean oneDigit = false;
		int val = 0;
		while (true) {
			if (eof()) {
				if (oneDigit)
					break;
				else
					error();
			}
			char c = current();
			if (c >= '0' && c <= '9') {
				val = val * 10 + (c - '0');
				oneDigit = true;
				advance();
			} else {
			if (oneDigit) 
				break;
			else
				error();
			}
		}
		return val;
	}

	void expectNot(char c) throws ParseException {
		if (c == current())
			error();
	}

	void error() throws ParseException {
		int o = offset;
		throw new ParseException("invalid at offset " + o,o);
	}
}
