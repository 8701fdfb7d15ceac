/*
 * Expression node holding a fixed value that it returns unchanged for any context; it reports
 * itself as constant and has the highest precedence.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;

public class ConstantExprEvaluator extends ExprEvaluator {

  private Object value;

  public ConstantExprEvaluator (Object value) {
    this.value = value;
  }

  public Object evaluate( Context context) {
    return value;
  }
  
  public int getPrecedence () {
    return Integer.MAX_VALUE;
  }
  
  public boolean isConstant () {
    return true;
  }
  
  /**
   * Strings are wrapped in double quotes unless they contain one, in which case single quotes are
   * used; a null value prints as 0.
   */
  public String toString() {
    if (value == null) {
      return "0";
    } else if (value instanceof String) {
      String s = (String)value;
      if (s.indexOf('"') == -1)
        return "\"" + s + "\"";
      else
        return "'" + s + "'";
    } else {
      return value.toString();
    }
  }
}
