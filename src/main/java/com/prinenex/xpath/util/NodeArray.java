/*
 * Stores DOM nodes in a growable array and exposes them both as a java.util.List and as a DOM
 * NodeList. The public nodes and len fields let callers compact entries in place and then call
 * truncate to drop the tail, while add, addNodes and addAll grow the array through ensureCapacity.
 */
package com.prinenex.xpath.util;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A simple class for storing an array of nodes.
 */
public final class NodeArray
    extends AbstractList
    implements List, NodeList {

    public static final Node[] emptyNodes = {};

    /**
     * Only the first len slots hold nodes; every array starts as the shared empty array until the
     * first growth.
     */
    public Node[] nodes = emptyNodes;
    public int len = 0;

    public NodeArray() {}

    public NodeArray(NodeList nl) {
        this();
        addNodes(nl);
    }

    public void ensureCapacity(int capacity) {
        if (capacity > nodes.length) {
            // Growth at least doubles and never goes below 64: a request for 65 slots when the
            // length is 64 allocates 128.
            if (capacity < nodes.length * 2) {
                capacity = nodes.length * 2;
            }
            if (capacity < 64) {
                capacity = 64;
            }
            Node[] newNodes = new Node[capacity];
            System.arraycopy(nodes, 0, newNodes, 0, len);
            nodes = newNodes;
        }
    }

    public void addNodes(NodeList nl) {
        if (!(nl instanceof NodeArray)) {
            int l = nl.getLength();
            ensureCapacity(len + l);
            for (int i = 0; i < l; i++) {
                nodes[len + i] = nl.item(i);
            }
            len += l;
            return;
        }
        // A NodeArray source is copied in one arraycopy of its first len entries.
        NodeArray na = (NodeArray) nl;
        ensureCapacity(len + na.len);
        System.arraycopy(na.nodes, 0, this.nodes, this.len, na.len);
        len += na.len;
    }

    public void truncate(int length) {
        if (length < len) {
            // Clearing the dropped slots keeps the array from holding references to removed nodes.
            Arrays.fill(nodes, length, len, null);
            len = length;
        }
        modCount++;
    }

    public Node item(int index) {
        // Out-of-range indexes return null here, as NodeList expects, while get throws.
        if (index < 0 || index >= len) {
            return null;
        }
        return nodes[index];
    }

    public int getLength() {
        return len;
    }

    public Object get(int index) {
        if (index < 0 || index >= len) {
            throw new IndexOutOfBoundsException();
        }
        return nodes[index];
    }

    public int size() {
        return len;
    }

    public boolean add(Object node) {
        ensureCapacity(len + 1);
        nodes[len++] = (Node) node;
        modCount++;
        return true;
    }

    public boolean addAll(Collection c) {
        // Sizing once up front spares the per-element add calls in super.addAll from regrowing.
        ensureCapacity(len + c.size());
        return super.addAll(c);
    }

    public void clear() {
        truncate(0);
    }

}
