package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;
import com.prinenex.xpath.util.NodeSet;

/**
 * An evaluator for a union expressions.
 */
public class UnionExprEvaluator extends InfixExprEvaluator {

    /**
     * Constructs an instance.
     */
    public UnionExprEvaluator(ExprEvaluator lhs, ExprEvaluator rhs) {
        super(lhs, rhs);
    }

    /**
     * Evaluates this InfixExprEvaluator with the specified operand
     * values using the infix operator.
     *
     * @param context The context to evaluate with.
     * @param lhv The left-hand operand of the expression.
     * @param rhv The right-hand operand of the expression.
     * @return The value of the expression formed with the specified
     *    operands using the infix operator.
     */
    public Object evaluateOperator(Context context, Object lhv, Object rhv) {
        NodeSet lhns = (NodeSet) lhv;
        NodeSet rhns = (NodeSet) rhv;
        NodeSet result = new NodeSet();
        result.addAll(lhns);
        result.addAll(rhns);
        return result;
    }

    /**
     * Returns the string representation of the infix operator required
     * by this InfixExprEvaluator.
     *
     * @return The string representation of the infix operator required
     *    by this InfixExprEvaluator.
     */
    public String getOperatorString() {
        return "|";
    }

    /**
     * Returns the precedence of the infix operator.
     *
     * @return The precedence of the infix operator.
     */
    public int getPrecedence() {
        return 80;
    }

}
