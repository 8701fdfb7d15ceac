package com.prinenex.xml.schema;

public interface Type extends SchemaComponent {

	// return true if this is a SimpleType.
	public boolean isSimpleType();
	
	// return true if this is a ComplexType.
	public boolean isComplexType();

	// return the base type.
	public Type getBaseType();
        
}
