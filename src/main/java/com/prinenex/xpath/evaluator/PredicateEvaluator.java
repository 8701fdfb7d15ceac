/*
 * Applies a step predicate to a node array in place. Each node is evaluated in a fresh context
 * that carries its position and the array size, and it is kept if the result is true. A numeric
 * result instead keeps a node only when that number equals the node's position.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.util.Coerce;
import com.prinenex.xpath.util.NodeArray;

public class PredicateEvaluator extends Evaluator {

    private ExprEvaluator predicate;

    public PredicateEvaluator(ExprEvaluator predicate) {
        this.predicate = predicate;
    }

    public void filter (InvocationContext invocationContext, NodeArray na, boolean isReverseAxis) {
        // The context is new rather than derived from the caller's; it carries only the invocation
        // context, the size and the current node and position.
        ContextImpl predicateContext = new ContextImpl();
        predicateContext.size = na.len;
        predicateContext.invocation = invocationContext;
        int j = 0;
        for (int i = 0, l = na.len; i < l; i ++) {
            // On a reverse axis, positions count from the end: with 3 nodes, index 0 gets position
            // 3 and index 2 gets position 1.
            if (isReverseAxis) {
                predicateContext.position = l - i;
            } else {
                predicateContext.position = i + 1;
            }
            predicateContext.node = na.nodes[i];
            Object predicateValue = predicate.evaluate(predicateContext);
            if (predicateValue instanceof Number) {
                // A number selects by position: [2] keeps only the node at position 2, and 2.5
                // keeps none.
                predicateValue
                    = new Boolean(((Number)predicateValue).doubleValue()
                                  == predicateContext.position);
            }
            if (Coerce.toBoolean(predicateValue)) {
                // Compacted in place; j never passes i, so unread nodes are not overwritten before
                // they are tested.
                na.nodes[j ++] = predicateContext.node;
            }
        }
        na.truncate(j);
    }

    public String toString () {
        return "[" + predicate.toString() + "]";
    }

}
