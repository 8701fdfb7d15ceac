package com.prinenex.xpath.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provides static methods for performing XPath type coercions.
 */
public class Coerce {

    // The decimal format used to convert integers to strings.
    private static DecimalFormat dfInteger;

    // The decimal format used to convert reals to strings.
    private static DecimalFormat dfReal;

    static {
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        dfs.setMinusSign('-');
        dfs.setZeroDigit('0');
        dfInteger = new DecimalFormat("0;-0", dfs);
        dfReal = new DecimalFormat("0.0;-0.0", dfs);
        dfReal.setMaximumFractionDigits(340);
    }

    private Coerce() {
    }

    /**
     * Coerces the specified value to a Boolean according to the
     * XPath boolean() function specification, <em>from</em> the
     * object provided.
     *
     * @param arg The value to coerce.
     * @return The coerced value.
     */
    public static Boolean toBoolean(Object arg) {
        if (arg == null) {
            return Boolean.FALSE;
        }
        if (arg instanceof Boolean) {
            return (Boolean) arg;
        }
        if (arg instanceof Number) {
            double x = ((Number) arg).doubleValue();
            return new Boolean(!Double.isNaN(x) && x != 0);
        }
        if (arg instanceof NodeSet) {
            NodeSet x = (NodeSet) arg;
            return new Boolean(x.size() > 0);
        }
        if (arg instanceof String) {
            String x = (String) arg;
            return new Boolean(x.length() > 0);
        }
        return Boolean.TRUE;
    }

    private static int[] getNodePath(Node node, int depth) {
        Node parent = node.getParentNode();
        int path[];
        if (parent == null) {
            path = new int[depth];
        } else {
            path = getNodePath(parent, depth + 1);
        }
        // Find node ordinal
        int pos = 0;
        while (node != null) {
            pos++;
            node = node.getPreviousSibling();
        }
        path[path.length - depth] = pos;
        return path;
    }

    /**
     * Gets the path, an array of integers, of the node in the
     * document tree from the root to the node. The root path
     * of a node is calculated by specifying the ordinal position
     * of the node relative to its parent node. This is used by the
     * Coerce class to determine the first node in document order
     * from a set of nodes.
     *
     * @param node The node to get the path for.
     * @return The path, an array of integers, of this node
     *    in the document tree from the root to the node.
     */
    public static int[] getNodePath(Node node) {
        return getNodePath(node, 1);
    }

    private static int compareNodePaths(int[] a, int[] b) {
        for (int i = 0; i < a.length && i < b.length; i++) {
            if (a[i] < b[i]) {
                return -1;
            }
            if (a[i] > b[i]) {
                return 1;
            }
        }
        if (a.length < b.length) {
            return -1;
        }
        if (a.length > b.length) {
            return 1;
        }
        return 0;
    }

    /**
     * Gets the first node in document order from a NodeList.
     *
     * @param nl The NodeList to find the first node in document
     *    order from.
     * @return The first node in document order from a NodeList,
     *    or null if there is no first node.
     */
    public static Node getFirstNodeDocumentOrder(NodeList nl) {
        int l = nl.getLength();
        if (l == 0) {
            return null;
        }
        if (l == 1) {
            return nl.item(0);
        }
        Node curnode = nl.item(0);
        int curpath[] = getNodePath(curnode);
        for (int i = 1; i < l; i++) {
            Node newnode = nl.item(i);
            int newpath[] = getNodePath(newnode);
            if (compareNodePaths(curpath, newpath) > 0) {
                curnode = newnode;
                curpath = newpath;
            }
        }
        return curnode;
    }

    private static void collectText(Node node, StringBuffer sb) {
        switch (node.getNodeType()) {
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE:
            sb.append(node.getNodeValue());
            break;
        default:
            node = node.getFirstChild();
            while (node != null) {
                collectText(node, sb);
                node = node.getNextSibling();
            }
            break;
        }
    }

    /**
     * Coerces the specified Node to a string value according
     * to the XPath string-value of a node rules, <em>from</em>
     * the object specified.
     *
     * @param node The Node to get the string value of.
     * @return The string value of the Node.
     */
    public static String stringValueOfNode(Node node) {
        if (node == null) {
            return "";
        }
        switch (node.getNodeType()) {
        case Node.ELEMENT_NODE:
        case Node.DOCUMENT_NODE:
        case Node.DOCUMENT_FRAGMENT_NODE:
            StringBuffer sb = new StringBuffer();
            collectText(node, sb);
            return sb.toString();
        default:
            return node.getNodeValue();
        }
    }

    /**
     * Coerces the specified value to a String according to the
     * XPath string() function specification, <em>from</em> the
     * object provided.
     *
     * @param arg The value to coerce.
     * @return The coerced value.
     */
    public static String toString(Object arg) {
        if (arg == null) {
            return "";
        }
        if (arg instanceof String) {
            return (String) arg;
        }
        if (arg instanceof Number) {
            double x = ((Number) arg).doubleValue();
            if (Double.isNaN(x)) {
                return "NaN";
            }
            if (x == 0) {
                return "0";
            }
            if (x == Double.POSITIVE_INFINITY) {
                return "Infinity";
            }
            if (x == Double.NEGATIVE_INFINITY) {
                return "-Infinity";
            }
            StringBuffer sb = new StringBuffer();
            DecimalFormat df;
            if (x == Math.rint(x)) {
                df = dfInteger;
            } else {
                df = dfReal;
            }
            return df.format(x);
        }
        if (arg instanceof Boolean) {
            if (((Boolean) arg).booleanValue() == true) {
                return "true";
            } else {
                return "false";
            }
        }
        if (arg instanceof NodeSet) {
            NodeSet ns = (NodeSet) arg;
            if (ns.size() > 0) {
                return stringValueOfNode((Node) ns.iterator().next());
            } else {
                return "";
            }
        }
        if (arg instanceof NodeList) {
            NodeList nl = (NodeList) arg;
            if (nl.getLength() > 0) {
                return stringValueOfNode(nl.item(0));
            } else {
                return "";
            }
        }
        return arg.toString();
    }

    /**
     * Coerce the specified value to a Number according to the
     * XPath number() function specification, <em>from</em> the
     * object provided.
     *
     * @param arg The value to coerce.
     * @return The coerced value.
     */
    public static Number toNumber(Object arg) {
        if (arg instanceof Number) {
            return (Number) arg;
        }
        if (arg instanceof Boolean) {
            boolean x = ((Boolean) arg).booleanValue();
            if (x == true) {
                return new Double(1);
            } else {
                return new Double(0);
            }
        }
        if (arg instanceof String) {
            String s = ((String) arg).trim();
            ParsePosition pp = new ParsePosition(0);
            Number n = dfReal.parse(s, pp);
            if (n == null || pp.getIndex() != s.length()) {
                return new Double(Double.NaN);
            }
            return n;
        }
        return toNumber(toString(arg));
    }

}
