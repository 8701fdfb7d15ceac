/*
 * Matches every node: filter leaves the array untouched, whatever the principal node type.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.util.NodeArray;

public class NodeNodeTestEvaluator extends NodeTestEvaluator {


    public void filter (InvocationContext invocationContext, NodeArray na, short principalNodeType) {
    }

    public String toString() {
        return "node()";
    }

}
