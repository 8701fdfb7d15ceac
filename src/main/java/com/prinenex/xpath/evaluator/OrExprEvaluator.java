/*
 * Logical or of the two operand values after BooleanExprEvaluator reduces them to booleans, at the
 * lowest precedence, 10.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;

public class OrExprEvaluator extends BooleanExprEvaluator {

    public OrExprEvaluator(ExprEvaluator lhs, ExprEvaluator rhs) {
        super(lhs, rhs);
    }

    public boolean evaluateBoolean(Context context, boolean lhv, boolean rhv) {
        return lhv || rhv;
    }

    public String getOperatorString() {
        return "or";
    }

    public int getPrecedence() {
        return 10;
    }
}
