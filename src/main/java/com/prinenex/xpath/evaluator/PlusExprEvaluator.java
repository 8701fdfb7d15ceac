/*
 * Adds the double operands that ArithmeticExprEvaluator supplies, at precedence 50, equal to minus
 * and below multiply, div and mod.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;

public class PlusExprEvaluator extends ArithmeticExprEvaluator {

    public PlusExprEvaluator(ExprEvaluator lhs, ExprEvaluator rhs) {
        super(lhs, rhs);
    }

    public double evaluateArithmetic(Context context, double l, double r) {
        return l + r;
    }

    public String getOperatorString() {
        return "+";
    }

    public int getPrecedence() {
        return 50;
    }
}
