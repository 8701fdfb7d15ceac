/*
 * Base for comparison operators that applies the node-set rules before passing pairs of values to
 * the subclass's evaluateComparison. Two node sets match if any pair of node string values passes
 * the test. A node set against a boolean is first turned into one boolean. A node set against any
 * other value is compared node by node through each node's string value. Operands that are not
 * node sets are passed through unchanged.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;
import com.prinenex.xpath.util.Coerce;

import org.w3c.dom.NodeList;

abstract public class ComparisonExprEvaluator extends InfixExprEvaluator {
  public ComparisonExprEvaluator(ExprEvaluator lhs,ExprEvaluator rhs) {
    super(lhs,rhs);
  }
  
  public Object evaluateOperator(Context context, Object lhv, Object rhv) {
    if (lhv instanceof NodeList && rhv instanceof NodeList) {
      NodeList lhnl = (NodeList)lhv;
      NodeList rhnl = (NodeList)rhv;
      // The nested scan stops at the first matching pair, and it is false when either list is
      // empty.
      for (int l = lhnl.getLength(), i = 0; i < l; ++i) {
        for (int m = rhnl.getLength(), j = 0; j < m; ++j) {
          if (evaluateComparison(context,
                                 Coerce.stringValueOfNode(lhnl.item(i)),
                                 Coerce.stringValueOfNode(rhnl.item(j)))) {
            return Boolean.TRUE;
          }
        }
      }
      return Boolean.FALSE;
    } else if (lhv instanceof NodeList) {
      // Against a boolean, the node set is tested as a single truth value rather than node by
      // node.
      if (rhv instanceof Boolean) {
        return new Boolean(evaluateComparison(context,
                                              Coerce.toBoolean(lhv),
                                              rhv));
      } else {
        NodeList lhnl = (NodeList)lhv;
        // For nodes with string values "1" and "2" compared with "2", the second node passes and
        // the result is true.
        for (int l = lhnl.getLength(), i = 0; i < l; ++i) {
          if (evaluateComparison(context,
                                 Coerce.stringValueOfNode(lhnl.item(i)),
                                 rhv)) {
            return Boolean.TRUE;
          }
        }
        return Boolean.FALSE;
      }
    } else if (rhv instanceof NodeList) {
      if (lhv instanceof Boolean) {
        return new Boolean(evaluateComparison(context,
                                              lhv,
                                              Coerce.toBoolean(rhv)));
      } else {
        NodeList rhnl = (NodeList)rhv;
        for (int l = rhnl.getLength(), i = 0; i < l; ++i) {
          if (evaluateComparison(context,
                                 lhv,
                                 Coerce.stringValueOfNode(rhnl.item(i)))) {
            return Boolean.TRUE;
          }
        }
        return Boolean.FALSE;
      }
    } else {
      return new Boolean(evaluateComparison(context, lhv, rhv));
    }
  }

  abstract public boolean evaluateComparison(Context context,
                                             Object lhv,
                                             Object rhv)
  ;
}
