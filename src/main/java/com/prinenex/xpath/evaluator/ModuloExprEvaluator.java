/*
 * Remainder uses Java's % on doubles, so the result takes the sign of the left operand, e.g. -5
 * mod 3 gives -2; precedence 60.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;

public class ModuloExprEvaluator extends ArithmeticExprEvaluator {

    public ModuloExprEvaluator(ExprEvaluator lhs, ExprEvaluator rhs) {
        super(lhs, rhs);
    }

    public double evaluateArithmetic(Context context, double l, double r) {
        return l % r;
    }

    public String getOperatorString() {
        return "mod";
    }

    public int getPrecedence() {
        return 60;
    }
}
