/*
 * Mutable evaluation context holding the current node, its position, the size of its node list,
 * and the invocation that supplies the binding context.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.BindingContext;
import com.prinenex.xpath.Context;

import org.w3c.dom.Node;

public class ContextImpl implements Context {
  
  public Node node;
  public int position;
  public int size;
  
  public InvocationContext invocation;

  public ContextImpl () {
  }
  
  /**
   * Copies all four fields, so the copy's position or size can change without affecting the
   * source.
   */
  public ContextImpl (ContextImpl x) {
    this.node = x.node;
    this.position = x.position;
    this.size = x.size;
    this.invocation = x.invocation;
  }
  
  public Node getNode () {
    return node;
  }
  
  public int getPosition () {
    return position;
  }
  
  public int getSize () {
    return size;
  }

  public BindingContext getBindingContext() {
    return invocation.getBindingContext();
  }
}
