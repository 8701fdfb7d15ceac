/*
 * Node test for comment() that filters a NodeArray in place, keeping only comment nodes in their
 * original order.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.util.NodeArray;

import org.w3c.dom.Node;

public class CommentNodeTestEvaluator extends NodeTestEvaluator {
  
  public void filter(InvocationContext invocationContext, 
                     NodeArray na, 
                     short principalNodeType) {
    // The write index j never passes i, so kept nodes shift left and truncate drops the rest.
    int j = 0;
    for (int i = 0, l = na.len; i < l; ++i) {
      Node node = na.nodes[i];
      if (node.getNodeType() == Node.COMMENT_NODE) {
        na.nodes[j++] = node;
      }
    }
    na.truncate(j);
  }
  
  public String toString() {
    return "comment()";
  }
}
