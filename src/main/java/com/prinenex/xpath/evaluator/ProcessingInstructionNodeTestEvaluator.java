/*
 * Keeps only processing-instruction nodes and, when a target was given, only those whose node name
 * equals it. The principal node type passed in is not consulted.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.util.NodeArray;

import org.w3c.dom.Node;

public class ProcessingInstructionNodeTestEvaluator extends NodeTestEvaluator {

    private String target;

    public ProcessingInstructionNodeTestEvaluator(String target) {
        this.target = target;
    }

    public void filter(InvocationContext invocationContext, NodeArray na, short principalNodeType) {
        int j = 0;
        for(int i = 0, l = na.len; i < l; i++) {
            Node node = na.nodes[i];
            if(node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
                // A null target stands for processing-instruction() with no argument, which
                // accepts any target.
                if((target == null) || node.getNodeName().equals(target)) {
                    na.nodes[j ++] = node;
                }
            }
        }
        na.truncate(j);
    }

    public String toString() {
        if (target == null) {
            return "processing-instruction()";
        } else {
            // The target is shown quoted, as it would appear in the expression.
            return "processing-instruction(\"" + target + "\")";
        }
    }
}
