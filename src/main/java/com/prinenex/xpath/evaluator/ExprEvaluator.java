package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;

/**
 * Instances of this class will represent an expression of the Xpath
 * subset.  Subclasses include infix operators, function calls and
 * path expressions.
 *
 */
public abstract class ExprEvaluator extends Evaluator {

    /**
     * This method returns the precedence of this expression, ranging from 0
     * to Integer.MAX_VALUE, higher numbers indicating higher precedence.  The
     * following list goes from the lowest to the highest precedence:
     *
     * <ul>
     * <li>or</li>
     * <li>and</li>
     * <li>=, !=</li>
     * <li>&lt;, &lt;=, &gt;, &gt;=</li>
     * <li>+, -</li>
     * <li>*, div, mod</li>
     * <li>- (negation)</li>
     * <li>|</li>
     * </ul>
     *
     * @return the precedence of this expression.
     */
    public abstract int getPrecedence();


    /**
     * This method is invoked with a particular node to evaluate this
     * expression against.
     *
     * @return the resulting Java object
     */
    public abstract Object evaluate(Context context);

    /**
     * Returns true if this expression never changes regardless of context.
     *
     * @return true if this expression is a constant.
     *
     */
    public abstract boolean isConstant();

}
