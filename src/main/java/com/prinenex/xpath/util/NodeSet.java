package com.prinenex.xpath.util;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A collection of Node objects. In order to implement the
 * NodeList interface, NodeSet is backed by a TreeSet which
 * maintains the nodes in document order. The NodeSet
 * implements the NodeList API for easy interoperation with
 * the w3c DOM API.
 */
public final class NodeSet
    extends TreeSet
    implements NodeList {

    // A comparator that performs document-order comparisons of Nodes
    public static final Comparator documentOrderComparator =
        DocumentOrderComparator.getInstance();

    /**
     * Constructs an instance using the document-order comparator.
     */
    public NodeSet() {
        super(documentOrderComparator);
    }

    /**
     * Constructs an instance using the document-order comparator,
     * and populates it from the NodeList supplied.
     *
     * @param nl The NodeList to populate the instance with.
     */
    public NodeSet(NodeList nl) {
        this();
        addNodes(nl);
    }

    /**
     * Adds Node objects to this NodeSet from the NodeList
     * supplied.
     *
     * @param nl The NodeList to add Node objects from.
     */
    public void addNodes(NodeList nl) {
        int l = nl.getLength();
        for (int i = 0; i < l; i++) {
            add(nl.item(i));
        }
    }

    /**
     * Converts this NodeSet to a NodeList.
     *
     * @return A NodeList containing the nodes in this NodeSet.
     */
    public NodeList toNodeList() {
        return this;
    }

    /**
     * Gets the number of nodes in this NodeList. Calls the size()
     * method of the underlying collection to implement the
     * getLength() method of the NodeList interface.
     *
     * @return The number of nodes in this NodeList.
     */
    public int getLength() {
        return size();
    }

    /**
     * Returns the node with the specified index in the NodeList.
     *
     * @param index The index of the Node to retrieve.
     * @return The Node with the specified index in the NodeList.
     */
    public Node item(int index) {
        if (index < 0 || index >= size()) {
            return null;
        }
        Iterator it = iterator();
        for (int i = 0; i < index; i++) {
            it.next();
        }
        return (Node) it.next();
    }

}
