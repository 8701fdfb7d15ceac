/*
 * Base for boolean infix operators. Both operand values are coerced with Coerce.toBoolean, unboxed
 * and passed to the subclass's evaluateBoolean, and that result is returned as a new Boolean.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;
import com.prinenex.xpath.util.Coerce;

abstract public class BooleanExprEvaluator extends InfixExprEvaluator {
  public BooleanExprEvaluator(ExprEvaluator lhs, ExprEvaluator rhs) {
    super(lhs,rhs);
  }

  public Object evaluateOperator(Context context, Object lhv, Object rhv) {
    return new Boolean(evaluateBoolean(context,
      Coerce.toBoolean(lhv).booleanValue(),
      Coerce.toBoolean(rhv).booleanValue()));
  }

  abstract public boolean evaluateBoolean(Context context,
                                          boolean lhv,
                                          boolean rhv)
  ;
}
