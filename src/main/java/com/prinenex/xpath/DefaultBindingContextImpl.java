package com.prinenex.xpath;

/**
 * The binding context used when no other is given: it binds no namespace
 * prefixes and no variables, and offers the XPath core function library.
 */
class DefaultBindingContextImpl implements BindingContext {

public String    getNamespaceURI(String prefix) {
    return null;
    }

public Object           getVariable(String namespaceURI, String localName) {
    return null;
    }

public Function         getFunction(String namespaceURI, String localName) {
    if (namespaceURI != null) {
        return null;
        }
    return StandardLibrary.getFunction(localName);
    }

}
