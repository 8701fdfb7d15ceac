package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;
import com.prinenex.xpath.util.NodeArray;
import com.prinenex.xpath.util.NodeSet;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Node;

/**
 * An evaluator for a step that consists of an axis and a node test.
 */
public class RelativeStepEvaluator extends StepEvaluator {

    // The axis specification for this RelativeStepEvaluator
    private AxisEvaluator axis;

    // The node test for this RelativeStepEvaluator
    private NodeTestEvaluator nodetest;

    // The predicates specification for this RelativeStepEvaluator
    private ArrayList predicates;

    /**
     * Constructs an instance.
     */
    public RelativeStepEvaluator(AxisEvaluator axis, NodeTestEvaluator nodetest) {
        this.axis = axis;
        this.nodetest = nodetest;
        predicates = new ArrayList();
    }

    /**
     * Adds a predicate to this RelativeStepEvaluator.
     */
    public void addPredicate(PredicateEvaluator p) {
        predicates.add(p);
    }

    /**
     * Evaluates the specified context and nodeset.
     *
     * @param _context The context to evaluate with.
     * @return A NodeSet containing the result of the expression evaluation.
     */
    public NodeSet evaluate(Context _context, NodeSet input) {
        ContextImpl context = (ContextImpl) _context;
        Iterator i = input.iterator();
        NodeSet ns = new NodeSet();
        for (; i.hasNext();) {
            Node node = (Node) i.next();
            NodeArray na = axis.evaluate(node);
            nodetest.filter(context.invocation, na, axis.getPrincipalNodeType());
            if (!predicates.isEmpty()) {
                Iterator j = predicates.iterator();
                for (; j.hasNext();) {
                    PredicateEvaluator p = (PredicateEvaluator) j.next();
                    p.filter(context.invocation, na,
                             axis.isReverseAxis());
                }
            }
            ns.addAll(na);
        }
        return ns;
    }

    /**
     * Returns a string representation of this instance.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(axis.toString());
        sb.append("::");
        sb.append(nodetest.toString());
        Iterator i = predicates.iterator();
        for (; i.hasNext();) {
            sb.append(i.next().toString());
        }
        return sb.toString();
    }

}
