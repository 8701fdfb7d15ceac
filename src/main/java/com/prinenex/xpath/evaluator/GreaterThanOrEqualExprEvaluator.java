/*
 * Numeric greater-or-equal: each operand value is coerced to a number and the two doubles are
 * compared, at the relational precedence 40.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;
import com.prinenex.xpath.util.Coerce;

public class GreaterThanOrEqualExprEvaluator extends ComparisonExprEvaluator {

    public GreaterThanOrEqualExprEvaluator(ExprEvaluator lhs, ExprEvaluator rhs) {
        super(lhs, rhs);
    }

    public boolean evaluateComparison(Context context,Object lhv, Object rhv) {
        // A NaN on either side makes this false, so it is not simply the negation of <.
        return Coerce.toNumber(lhv).doubleValue() >= Coerce.toNumber(rhv).doubleValue();
    }

    public String getOperatorString() {
        return ">=";
    }

    public int getPrecedence() {
        return 40;
    }
}
