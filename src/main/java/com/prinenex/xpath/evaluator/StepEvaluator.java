package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;
import com.prinenex.xpath.util.NodeSet;

/**
 * An evaluator for steps.
 */
public abstract class StepEvaluator extends Evaluator {

    /**
     * Evaluates the specified context and nodeset.
     *
     * @param context The context to evaluate with.
     * @return A NodeSet containing the result of the expression evaluation.
     */
    public abstract NodeSet evaluate(Context context, NodeSet input);

    /**
     * Returns a string representation of this instance.
     */
    public abstract String toString();

}
