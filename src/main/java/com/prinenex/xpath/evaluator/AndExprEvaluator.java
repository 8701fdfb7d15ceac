/*
 * Implements the XPath and operator: the boolean base class coerces both operand values to
 * booleans, and this class combines them.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;

public class AndExprEvaluator extends BooleanExprEvaluator {
  public AndExprEvaluator(ExprEvaluator lhs, ExprEvaluator rhs) {
    super(lhs,rhs);
  }
  
  public boolean evaluateBoolean(Context context,
                                 boolean lhv,
                                 boolean rhv) {
    return lhv && rhv;
  }
  
  public String getOperatorString() {
    return "and";
  }
  
  public int getPrecedence() {
    return 20;
  }
  
}
