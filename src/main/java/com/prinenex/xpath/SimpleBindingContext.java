/*
 * Resolves namespace prefixes from a caller-supplied map and falls back to a delegate for prefixes
 * the map lacks. Variables and functions always come from the delegate. When no delegate is given,
 * one static DefaultBindingContextImpl shared by all instances takes its place.
 */
package com.prinenex.xpath;

import java.util.Map;

public class SimpleBindingContext implements BindingContext {

private Map                 namespaces;
private BindingContext      def;
private static BindingContext staticDefContext = new DefaultBindingContextImpl();

public SimpleBindingContext(Map namespaces) {
    this(namespaces, null);
    }

public SimpleBindingContext(Map namespaces, BindingContext def) {
    this.namespaces = namespaces;
    this.def = (def != null ? def : staticDefContext);
    }

public String    getNamespaceURI(String prefix) {
    // A null prefix gets null without consulting the map or the delegate.
    if (prefix == null) {
        return null;
        }
    String      ns = (String) namespaces.get(prefix);
    if (ns != null) {
        return ns;
        }
    else {
        return def.getNamespaceURI(prefix);
        }
    }

public Object           getVariable(String namespaceURI, String name) {
    return def.getVariable(namespaceURI, name);
    }

public Function         getFunction(String namespaceURI, String name) {
    return def.getFunction(namespaceURI, name);
    }

}
