package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;
import com.prinenex.xpath.util.NodeSet;

import java.util.Iterator;

import org.w3c.dom.Node;

/**
 * An evaluator for a root step.
 */
public class RootStepEvaluator extends StepEvaluator {

    /**
     * Constructs an instance.
     */
    public RootStepEvaluator() {
    }

    /**
     * Evaluates the specified context and nodeset.
     *
     * @param context The context to evaluate with.
     * @return A NodeSet containing the result of the expression evaluation.
     */
    public NodeSet evaluate(Context context, NodeSet input) {
        NodeSet ns = new NodeSet();
        Iterator it = input.iterator();
        for (; it.hasNext();) {
            Node n = (Node) it.next();
            if (n.getNodeType() == Node.DOCUMENT_NODE) {
                ns.add(n);
            } else {
                ns.add(n.getOwnerDocument());
            }
        }
        return ns;
    }

    /**
     * Returns a string representation of this instance.
     */
    public String toString() {
        return "";
    }

}
