package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.util.NodeArray;

import org.w3c.dom.Node;

/**
 * An evaluator for a the text() test.
 */
public class TextNodeTestEvaluator extends NodeTestEvaluator {

    /**
     * Removes from the specified NodeArray every node that is not
     * a text node, keeping the order of the remaining nodes.
     *
     * @param na The NodeArray to filter in place.
     * @param principalNodeType The node type of the axis on which this
     *    NodeTestEvaluator is being applied.
     */
    public void filter(InvocationContext invocationContext,
                       NodeArray na,
                       short principalNodeType) {
        int j = 0;
        for (int l = na.len, i = 0; i < l; i++) {
            Node n = na.nodes[i];
            if (n.getNodeType() == Node.TEXT_NODE
                || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                na.nodes[j++] = n;
            }
        }
        na.truncate(j);
    }

    /**
     * Returns a string representation of this instance.
     */
    public String toString() {
        return "text()";
    }

}
