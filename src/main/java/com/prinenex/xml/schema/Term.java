/*
 * Common base for schema terms, told apart by a short type code.
 */
package com.prinenex.xml.schema;

public interface Term {

	public short getTermType();
}
