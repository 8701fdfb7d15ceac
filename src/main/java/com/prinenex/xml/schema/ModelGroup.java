package com.prinenex.xml.schema;

/**
 *
 * Model group component
 * 
 */
public interface ModelGroup extends
  Term {

	/**
	 * [compositor]: xs:CO_SEQUENCE, xs:CO_CHOICE and xs:CO_ALL
	 */
	public short getCompositor();

	/**
	 * Number of particles in this model group.
	 */
	public int getLength();

	/**
	 * [particles]: The set of particles.
	 */
	public Particle getItem(int index);
}
