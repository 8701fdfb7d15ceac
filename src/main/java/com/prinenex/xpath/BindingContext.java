/*
 * Resolves prefixes to namespace URIs and looks up variables and functions during evaluation.
 */
package com.prinenex.xpath;

public interface BindingContext {
String        getNamespaceURI(String prefix);
Object        getVariable(String namespaceURI, String localName);
Function      getFunction(String namespaceURI, String localName);
}
