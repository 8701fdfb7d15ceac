/*
 * Base for XPath axes, each mapping one node to a NodeArray. By default an axis is forward and its
 * principal node type is element.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.util.NodeArray;

import org.w3c.dom.Node;

public abstract class AxisEvaluator {

  abstract public NodeArray evaluate(Node node);

  public boolean isReverseAxis() {
    return false;
  }

  public short getPrincipalNodeType() {
    return Node.ELEMENT_NODE;
  }

  abstract public String toString();

}
