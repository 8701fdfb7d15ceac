/*
 * Implements div on doubles, so dividing by zero gives infinity or NaN rather than throwing: 1 div
 * 0 gives positive infinity.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;

public class DivideExprEvaluator extends ArithmeticExprEvaluator {
  public DivideExprEvaluator(ExprEvaluator lhs, ExprEvaluator rhs) {
    super(lhs,rhs);
  }
  
  public double evaluateArithmetic(Context context, double lhv, double rhv) {
    return lhv / rhv;
  }
  
  public String getOperatorString() {
    return "div";
  }
  
  public int getPrecedence() {
    return 60;
  }
  
}
