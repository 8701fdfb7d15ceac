/*
 * Abstract base for schema types that stores the base type and answers false to both kind queries,
 * leaving subclasses such as SimpleTypeImpl to override the one that applies.
 */
package com.prinenex.xml.schema.loader;

import com.prinenex.xml.schema.Type;

import org.w3c.dom.Element;

abstract class TypeImpl extends SchemaComponentImpl implements Type {

    protected Type baseType;

    TypeImpl(Element declaration, String namespaceURI,
    String localName, SchemaImpl schema) {

        super(declaration, namespaceURI, localName,
            SS_TYPE, schema);
    }

    public boolean isSimpleType() {
        return false;
    }

    public boolean isComplexType() {
        return false;
    }

    public Type getBaseType() {
        return baseType;
    }
}
