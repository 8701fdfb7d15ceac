/*
 * Wraps an expression as a path step: the step ignores its input node set and returns the
 * expression's result in the given context, cast to a node set.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;
import com.prinenex.xpath.util.NodeSet;

public class ExprStepEvaluator extends StepEvaluator {

    private ExprEvaluator expr;

    public ExprStepEvaluator(ExprEvaluator expr) {
        this.expr = expr;
    }

    public NodeSet evaluate (Context context, NodeSet input) {
        return (NodeSet) expr.evaluate(context);
    }

    public String toString () {
        // Anything below 90, the path expression's precedence, is parenthesised so the text reads
        // back as a single step.
        if (expr.getPrecedence() < 90) {
            return "(" + expr.toString() + ")";
        } else {
            return expr.toString();
        }
    }

}
