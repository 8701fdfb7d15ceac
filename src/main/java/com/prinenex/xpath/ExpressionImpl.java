/*
 * Holds one evaluator; each bind wraps that same evaluator with a different binding context.
 */
package com.prinenex.xpath;

import com.prinenex.xpath.evaluator.ExprEvaluator;

class ExpressionImpl implements Expression {

ExprEvaluator       ev;

ExpressionImpl(ExprEvaluator ev) {
    this.ev = ev;
    }

public BoundExpression  bind(BindingContext bc) {
    return new BoundExpressionImpl(ev, bc);
    }
}
