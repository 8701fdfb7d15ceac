package com.prinenex.xml.schema;

import java.util.Set;

/**
 *
 * Element declaration component
 * 
 */
public interface ElementDeclaration extends
  SchemaComponent, Term {

	/**
	 * [type definition]: A type definition, which may be a simple type or a complex type.
	 */
	public Type getTypeDefinition();

	/**
	 * [substitution group head]: An element declaration.
	 */
	public ElementDeclaration getSubstitutionGroupHead();
	
	/**
	 * [substitution group]: A set of element declarations, which may be empty.
	 */
	public Set getSubstitutionGroupMembers();

	/**
	 * [disallowed substitutions]: Whether the given method is disallowed.
	 */
	public boolean isDisallowedSubstitution(short method);
	
	/**
	 * [substitution group exclusions]: Whether the given method is excluded.
	 */
	public boolean isSubstitutionGroupExclusion(short method);

	/**
	 * [abstract]: An abstract element is an element for which no element
	 * information item appears in the result directly, one has to be substituted in the
	 * result instead.
	 */
	public boolean isAbstract();

}
