package com.prinenex.xml.schema;

/**
 *
 * Particle component
 * 
 */
public interface Particle {

	/**
	 * [min occurs]: The minimum number of occurences, '0' if optional.
	 */
	public int getMinOccurs();

	/**
	 * [max occurs]: The maximum number of occurences, Integer.MAX_VALUE if unbounded.
	 */
	public int getMaxOccurs();

	/**
	 * [term]: Either a wildcard, an element declaration or a model group.
	 */
	public Term getTerm();
}
