/*
 * Read-only view of a simple type definition: its variety, its primitive, item and member types,
 * its ordering, bounds and cardinality, its facets, and conversion between lexical strings and
 * value objects, where the string-to-value methods may throw.
 */
package com.prinenex.xml.schema;

import java.util.Iterator;

public interface SimpleType extends Type {

	public short getVariety();

	public SimpleType getPrimitiveTypeDefinition();
       
        public SimpleType getItemTypeDefinition (); 

        public SimpleType [] getMemberTypeDefinitions(); 

	public boolean isOrdered();

	public boolean isBounded();

	public boolean isNumeric();

	public short getCardinality();

	public String toString(Object value);

	public Object valueOf(String value) throws Exception; 

	public Object uncheckedValueOf(String value) throws Exception; 

        public Iterator getFacets();

        public Facet getFacet(short type, boolean includeNonOverridable); 

}
