/*
 * Describes one facet of a simple type: getType returns one of the codes below, getValue gives its
 * value, and isFixed tells whether it is fixed.
 */
package com.prinenex.xml.schema;

/**
 * 
 * A schema component - facet
 */
public interface Facet {

	/**
	 * The codes 1 to 15 equal the FACET_ constants in SchemaConstants, so either set can be
	 * compared with getType.
	 */
	public static final short LENGTH = 1;
	public static final short MIN_LENGTH = 2;
	public static final short MAX_LENGTH = 3;
	public static final short PATTERN = 4;
	public static final short ENUMERATION = 5;
 	public static final short WHITE_SPACE = 6;
	public static final short MAX_INCLUSIVE = 7;
	public static final short MAX_EXCLUSIVE = 8;
	public static final short MIN_INCLUSIVE = 9;
	public static final short MIN_EXCLUSIVE = 10;
	public static final short PRECISION = 11;
	public static final short SCALE = 12;
	public static final short ENCODING = 13;
	public static final short DURATION = 14; 
 	public static final short PERIOD = 15;

	public short getType();
	
	/**
	 The value of the item
	 */
	public Object getValue();

	/**
	 Whether the facet is fixed or not.
	 */
	public boolean isFixed();
}
