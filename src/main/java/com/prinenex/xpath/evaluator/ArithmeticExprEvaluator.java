/*
 * Base for numeric infix operators. Both operand values are coerced with Coerce.toNumber and
 * passed as doubles to the subclass's evaluateArithmetic, and the double result is boxed.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;
import com.prinenex.xpath.util.Coerce;

abstract public class ArithmeticExprEvaluator extends InfixExprEvaluator {

  public ArithmeticExprEvaluator(ExprEvaluator lhs, ExprEvaluator rhs) {
    super(lhs,rhs);
  }
 
  public Object evaluateOperator(Context context, Object lhv, Object rhv) {
    double l = Coerce.toNumber(lhv).doubleValue();
    double r = Coerce.toNumber(rhv).doubleValue();
    return new Double(evaluateArithmetic(context, l, r));
  }

  abstract public double
  evaluateArithmetic(Context context, double lhv, double rhv)
  ;
}
