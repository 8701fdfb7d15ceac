package com.prinenex.xpath.util;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A comparator which orders w3c DOM nodes into document order.
 */
public final class DocumentOrderComparator implements Comparator,
                                                      Serializable {

    static Object lock = new Object();
    static WeakHashMap docOrdinals = new WeakHashMap();
    static int lastDocOrdinal = 0;

    static Node parent(Node n) {
        if (n.getNodeType() == Node.ATTRIBUTE_NODE) {
            return ((Attr) n).getOwnerElement();
        }
        return n.getParentNode();
    }

    static int depth(Node n) {
        int depth = -1;
        while (n != null) {
            n = parent(n);
            depth++;
        }
        return depth;
    }

    static Document document(Node n) {
        if (n.getNodeType() == Node.DOCUMENT_NODE) {
            return (Document) n;
        }
        return n.getOwnerDocument();
    }

    static int siblingOrdinal(Node n) {
        int i = 0;
        while ((n = n.getPreviousSibling()) != null) {
            i++;
        }
        return i;
    }

    static int compareDocumentOrderSibling(Node a, Node b) {
        short atype = a.getNodeType();
        short btype = b.getNodeType();
        if (atype == Node.ATTRIBUTE_NODE && btype != Node.ATTRIBUTE_NODE) {
            return -1;
        }
        if (atype != Node.ATTRIBUTE_NODE && btype == Node.ATTRIBUTE_NODE) {
            return 1;
        }
        if (atype == Node.ATTRIBUTE_NODE) { // both should be
            return a.getNodeName().compareTo(b.getNodeName());
        }
        int aord = siblingOrdinal(a);
        int bord = siblingOrdinal(b);
        if (aord < bord) {
            return -1;
        }
        if (aord > bord) {
            return 1;
        }
        return 0;
    }

    static int compareDocumentOrderSameLevel(Node a, Node b) {
        Node ap = parent(a);
        Node bp = parent(b);
        if (ap == bp) {
            return compareDocumentOrderSibling(a, b);
        }
        int r = compareDocumentOrderSameLevel(ap, bp);
        if (r == 0) {
            return compareDocumentOrderSibling(a, b);
        }
        return r;
    }

    static int documentOrdinal(Document doc) {
        synchronized (lock) {
            Integer ord = (Integer) docOrdinals.get(doc);
            if (ord == null) {
                if (lastDocOrdinal == Integer.MAX_VALUE) {
                    TreeMap tm = new TreeMap();
                    Iterator it = docOrdinals.entrySet().iterator();
                    Map.Entry e;
                    while (it.hasNext()) {
                        e = (Map.Entry) it.next();
                        tm.put(e.getValue(), e.getKey());
                    }
                    lastDocOrdinal = 0;
                    docOrdinals.clear();
                    it = tm.entrySet().iterator();
                    while (it.hasNext()) {
                        e = (Map.Entry) it.next();
                        docOrdinals.put(e.getValue(), new Integer(++lastDocOrdinal));
                    }
                }
                docOrdinals.put(doc, new Integer(++lastDocOrdinal));
                return lastDocOrdinal;
            } else {
                return ord.intValue();
            }
        }
    }

    /**
     * Compares two w3c DOM nodes, returning an ordinal descriptor of
     * the document order relationship of those nodes.
     *
     * @param a The first Node.
     * @param b The second Node.
     * @return -1 if a comes before b, 0 if a and b are the same node,
     *    +1 if a comes after b in document order.
     */
    public static int compareDocumentOrder(Node a, Node b) {
        if (a == b) {
            return 0;
        }
        if (parent(a) != null && parent(a) == parent(b)) {
            return compareDocumentOrderSibling(a, b);
        }
        Document adoc = document(a);
        Document bdoc = document(b);
        if (adoc != bdoc) {
            int aord = documentOrdinal(adoc);
            int bord = documentOrdinal(bdoc);
            if (aord < bord) {
                return -1;
            }
            if (aord > bord) {
                return 1;
            }
            // unreachable
        }
        int depthcomp = 0;
        int adepth = depth(a);
        int bdepth = depth(b);
        if (adepth < bdepth) {
            depthcomp = -1;
            while (adepth < bdepth) {
                b = parent(b);
                bdepth--;
            }
        } else if (adepth > bdepth) {
            depthcomp = 1;
            while (adepth > bdepth) {
                a = parent(a);
                adepth--;
            }
        }
        int r = compareDocumentOrderSameLevel(a, b);
        if (r == 0) {
            return depthcomp;
        }
        return r;
    }

    /**
     * Compares two w3c DOM nodes, returning an integer describing
     * the document order relationship of those nodes.
     *
     * @param o1 The first Node.
     * @param o2 The second Node.
     * @return -1 if o1 comes before o2, 0 if o1 and o2 are the same node,
     *    +1 if o1 comes after o2 in document order.
     */
    public int compare(Object o1, Object o2) {
        Node n1 = (Node) o1;
        Node n2 = (Node) o2;
        return compareDocumentOrder(n1, n2);
    }

    public boolean equals(Object obj) {
        return obj instanceof DocumentOrderComparator;
    }

    DocumentOrderComparator() {
    }

    static final DocumentOrderComparator theInstance =
        new DocumentOrderComparator();

    /**
     * Returns an instance of a DocumentOrderComparator.
     *
     * @return An instance of a DocumentOrderComparator.
     */
    public static DocumentOrderComparator getInstance() {
        return theInstance;
    }

}
