/*
 * Filters the node set produced by a source expression through a predicate and returns a new set.
 * Each node is given position 1 to n in iteration order and size n, in a context built from the
 * caller's. A node is kept when the predicate is true or, if the predicate yields a number, when
 * that number equals the node's position.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;
import com.prinenex.xpath.util.Coerce;
import com.prinenex.xpath.util.NodeSet;

import java.util.Iterator;

import org.w3c.dom.Node;

public class PredicateExprEvaluator extends ExprEvaluator {

    private ExprEvaluator sourceExpr;
    private ExprEvaluator predicateExpr;

    public PredicateExprEvaluator(ExprEvaluator sourceExpr,
                                  ExprEvaluator predicateExpr) {

        this.sourceExpr = sourceExpr;
        this.predicateExpr = predicateExpr;
    }

    public int getPrecedence() {
        return 100;
    }

    public boolean isConstant() {
        return sourceExpr.isConstant() && predicateExpr.isConstant();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        // A source below precedence 100 is parenthesised; a path (90) prints as (a/b)[1].
        if (sourceExpr.getPrecedence() < getPrecedence()) {
            sb.append("(");
            sb.append(sourceExpr.toString());
            sb.append(")");
        } else {
            sb.append(sourceExpr.toString());
        }
        sb.append("[");
        sb.append(predicateExpr);
        sb.append("]");
        return sb.toString();
    }

    public Object evaluate(Context context) {
        Object source = sourceExpr.evaluate(context);
        // The source must evaluate to a NodeSet, otherwise the cast throws.
        NodeSet ns = (NodeSet) source;
        NodeSet nns = new NodeSet();

        // The caller's context must be a ContextImpl. Changing position, size and node on this
        // separate object leaves the caller's own context untouched.
        ContextImpl predicateContext = new ContextImpl((ContextImpl) context);
        predicateContext.size = ns.size();
        int l = predicateContext.size;
        Iterator it = ns.iterator();
        predicateContext.position = 0;
        while (it.hasNext()) {
            predicateContext.node = (Node) it.next();
            // Position is incremented before evaluation, so the first node sees 1 rather than 0.
            predicateContext.position ++;
            Object predicateValue = predicateExpr.evaluate(predicateContext);
            if (predicateValue instanceof Number) {
                // For example, a predicate value of 3 keeps only the third node; a non-integer
                // keeps none.
                predicateValue
                    = new Boolean(((Number)predicateValue).doubleValue()
                                  == predicateContext.position);
            }
            if (Coerce.toBoolean(predicateValue)) {
                nns.add(predicateContext.node);
            }
        }

        return nns;

    }

}
