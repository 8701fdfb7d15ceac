/*
 * Inequality decided by operand type: if either value is a Boolean, both are compared as booleans;
 * otherwise, if either is a Number, both are compared as doubles; otherwise both are compared as
 * strings. Precedence is 30.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;
import com.prinenex.xpath.util.Coerce;

public class NotEqualExprEvaluator extends ComparisonExprEvaluator {

    public NotEqualExprEvaluator(ExprEvaluator lhs, ExprEvaluator rhs) {
        super(lhs, rhs);
    }

    public boolean evaluateComparison(Context context, Object lhv, Object rhv) {
        // The boolean check comes first, so comparing true with 1 coerces both to booleans, not
        // numbers.
        if ((lhv instanceof Boolean)
            || (rhv instanceof Boolean)) {
            return (Coerce.toBoolean(lhv).booleanValue() != Coerce.toBoolean(rhv).booleanValue());
        }
        if ((lhv instanceof Number)
            || (rhv instanceof Number)) {
            // Under double semantics, NaN != NaN is true.
            return (Coerce.toNumber(lhv).doubleValue() != Coerce.toNumber(rhv).doubleValue());
        }
        return !Coerce.toString(lhv).equals(Coerce.toString(rhv));
    }

    public String getOperatorString() {
        return "!=";
    }

    public int getPrecedence() {
        return 30;
    }

}
