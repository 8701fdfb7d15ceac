/*
 * Gives functions the current node, its position and size, and the binding context.
 */
package com.prinenex.xpath;

import org.w3c.dom.Node;

public interface Context {
public Node               getNode();
public int                getPosition();
public int                getSize();
public BindingContext     getBindingContext();
}
