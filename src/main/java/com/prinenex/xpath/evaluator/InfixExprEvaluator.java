package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;

/**
 * An InfixExprEvaluator represents an expression of the form
 * <lhs> OP <rhs>, where OP is any infix operator.  This is an
 * abstract class and not all of the methods are provided by this
 * class.
 * <p>
 * To evaluate this type of expression, both the left-hand side and the
 * right-hand side are evaluated and the resulting values are passed
 * to the subclass to determine the result value.
 *
 */
public abstract class InfixExprEvaluator extends ExprEvaluator {

    private ExprEvaluator lhs;
    private ExprEvaluator rhs;

    public InfixExprEvaluator(ExprEvaluator lhs, ExprEvaluator rhs) {
        this.lhs = lhs;
        this.rhs = rhs;
    }

    public final Object evaluate(Context context) {
        return evaluateOperator(context, lhs.evaluate(context), rhs.evaluate(context));
    }

    public abstract Object evaluateOperator(Context context, Object lhv, Object rhv);

    public abstract String getOperatorString();

    public boolean isConstant() {
        return lhs.isConstant() && rhs.isConstant();
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer();
        if (lhs.getPrecedence() < getPrecedence()) {
            sb.append("(");
            sb.append(lhs.toString());
            sb.append(")");
        } else {
            sb.append(lhs.toString());
        }
        sb.append(" ");
        sb.append(getOperatorString());
        sb.append(" ");
        if (rhs.getPrecedence() <= getPrecedence()) {
            sb.append("(");
            sb.append(rhs.toString());
            sb.append(")");
        } else {
            sb.append(rhs.toString());
        }
        return sb.toString();
    }

}
