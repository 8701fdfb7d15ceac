/*
 * A compiled expression that is bound to a BindingContext before it can be evaluated.
 */
package com.prinenex.xpath;

public interface Expression {
BoundExpression  bind(BindingContext bc);
}
