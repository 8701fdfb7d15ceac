/*
 * Base for node tests, each narrowing a node array in place, given the axis's principal node type.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.util.NodeArray;

public abstract class NodeTestEvaluator {

    public abstract void filter (InvocationContext invocationContext, NodeArray na, short principalNodeType);
    public abstract String toString();

}
