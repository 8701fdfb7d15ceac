package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;
import com.prinenex.xpath.util.NodeSet;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A path expression is a series of steps.  Starting from the context
 * node, each step is applied to the node set produced by the previous one.
 *
 */
public class PathExprEvaluator extends ExprEvaluator {

    private ArrayList steps;

    public PathExprEvaluator() {
        steps = new ArrayList();
    }

    public void addStep(StepEvaluator step) {
        steps.add(step);
    }

    public Object evaluate(Context context) {
        Iterator i = steps.iterator();
        NodeSet ns = new NodeSet();
        ns.add(context.getNode());

        while (i.hasNext()) {
            StepEvaluator step = (StepEvaluator) i.next();
            ns = step.evaluate(context, ns);
        }

        return ns;
    }

    public int getPrecedence() {
        return 90;
    }

    public boolean isConstant() {
        return false;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        Iterator i = steps.iterator();
        if (!i.hasNext()) {
            return "";
        } else {
            sb.append(i.next().toString());
        }
        while (i.hasNext()) {
            sb.append("/");
            sb.append(i.next().toString());
        }
        return sb.toString();
    }


}
