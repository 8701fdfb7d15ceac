package com.prinenex.xpath.util;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An adapter class that makes a NamedNodeMap object
 * implement the {code}NodeList{/code} interface.
 */
public class NodeListToNamedNodeMapAdapter implements NodeList {

    // The NamedNodeMap being adapted
    private NamedNodeMap nm;

    /**
     * Constructs an instance.
     */
    private NodeListToNamedNodeMapAdapter() {
    }

    /**
     * Constructs an instance.
     */
    public NodeListToNamedNodeMapAdapter(NamedNodeMap nm) {
        this.nm = nm;
    }

    /**
     * Implements the item() method of the <em>NodeList</em>
     * interface according to the specified item index.
     *
     * @param index The item index in the <em>NodeList</em>
     *    to return.
     * @return The item at the specified index.
     */
    public Node item(int index) {
        return nm.item(index);
    }

    /**
     * Implements the getLength() method of the
     * <em>NodeList</em> interface.
     *
     * @return the length of the <em>NodeList</em>.
     */
    public int getLength() {
        return nm.getLength();
    }

    /**
     * Returns a string representation of this instance.
     *
     * @return A string representation of this instance.
     */
    public String toString() {
        return nm.toString();
    }

}
