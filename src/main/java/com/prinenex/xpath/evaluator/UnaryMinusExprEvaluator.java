package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;
import com.prinenex.xpath.util.Coerce;

/**
 * An evaluator for a unary minus expressions.
 */
public class UnaryMinusExprEvaluator extends ExprEvaluator {

    // The operand expression of the arithmetic operator
    ExprEvaluator operand;

    /**
     * Constructs an instance.
     */
    public UnaryMinusExprEvaluator(ExprEvaluator lhs) {
        operand = lhs;
    }

    /**
     * Evaluates the specified context and returns the result.
     *
     * @param context The context to evaluate with.
     * @return The result of the expression evaluation.
     */
    public Object evaluate(Context context) {
        return new Double(-Coerce.toNumber(operand.evaluate(context)).doubleValue());
    }

    /**
     * Returns the precedence of the unary minus operator.
     *
     * @return The precedence of the unary minus operator.
     */
    public int getPrecedence() {
        return 70;
    }

    /**
     * Returns whether this expression can be evaluated in a constant
     * expression.
     *
     * @return true if this expression can be evaluated in a constant
     *    expression, otherwise false.
     */
    public boolean isConstant() {
        return operand.isConstant();
    }

    /**
     * Returns a string representation of this instance.
     */
    public String toString() {
        StringBuffer s = new StringBuffer();
        if (operand.getPrecedence() < getPrecedence()) {
            s.append("-(");
            s.append(operand.toString());
            s.append(")");
        } else {
            s.append("-");
            s.append(operand.toString());
        }
        return s.toString();
    }

}
