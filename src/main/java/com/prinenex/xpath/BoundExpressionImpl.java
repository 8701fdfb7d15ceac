/*
 * Pairs an evaluator with the binding context given at bind time. Each call to evaluate builds a
 * fresh evaluation context from the node, position and size and hands it to the evaluator.
 */
package com.prinenex.xpath;

import com.prinenex.xpath.evaluator.ContextImpl;
import com.prinenex.xpath.evaluator.ExprEvaluator;
import com.prinenex.xpath.evaluator.InvocationContext;

import org.w3c.dom.Node;

class BoundExpressionImpl implements BoundExpression {

ExprEvaluator       ev;
BindingContext      bc;

BoundExpressionImpl(ExprEvaluator ev, BindingContext bc) {
    this.ev = ev;
    this.bc = bc;
    }

public Object    evaluate(Node node, int position, int size) {
    // Separate calls share only the evaluator and the binding context, because each call makes its
    // own InvocationContext and ContextImpl.
    InvocationContext  ic = new InvocationContext();
    ic.bindingContext = bc;
    ContextImpl        c  = new ContextImpl();
    c.node = node;
    c.position = position;
    c.size     = size;
    c.invocation = ic;
    return ev.evaluate(c);
    }
}
