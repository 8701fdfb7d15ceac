/*
 * An expression tied to a binding context, evaluated at a node with a position and size.
 */
package com.prinenex.xpath;

import org.w3c.dom.Node;

public interface BoundExpression {
Object     evaluate(Node node, int position, int size);
}
