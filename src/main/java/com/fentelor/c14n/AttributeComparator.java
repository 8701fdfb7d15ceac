package com.fentelor.c14n;

import com.fentelor.resource.DOMOperations;

import java.util.Comparator;

import org.w3c.dom.Attr;

/**
 *
 * This class implements the {@link Comparator} interface so that we can sort
 * the attributes within an element according to the order set down in the
 * canonical XML specification.  This is, within an element, namespace
 * declarations come first and are sorted by prefix and then all other
 * attributes are sorted by namespace and local name.
 *
 *
 */
class AttributeComparator implements Comparator {

    //J-
    private static final DOMOperations ops = DOMOperations.getInstance();
    //J+

    /**
     * Compares its two attributes for order.  Returns a negative integer, zero,
     * or a positive integer as the first attribute is less than, equal to, or
     * greater than the second.
     *
     * @param obj1  the first <code>Attr</code> object to compare.
     * @param obj2  the second <code>Attr</code> object to compare
     *
     * @return a negative integer, zero, or a positive integer as the first
     *  attribute is less than, equal to, or greater than the second.
     *
     * @see Attr
     */
    public int compare(Object obj1, Object obj2) {
        //J-
        Attr a1 = (Attr)obj1;
        Attr a2 = (Attr)obj2;
        boolean isNs1 = isNamespacePrefix(a1);
        boolean isNs2 = isNamespacePrefix(a2);
        //J+
        if (isNs1 && isNs2) {
            boolean b1 = getLocalName(a1).equals("xmlns");
            boolean b2 = getLocalName(a2).equals("xmlns");
            if (b1 && b2) {
                return doAttrCompare(a1, a2);
            }
            if (!b1 && !b2) {
                return getLocalName(a1).compareTo(getLocalName(a2));
            } else if (b1) {
                return -1;
            } else if (b2) {
                return 1;
            } else {
                System.out.println("we shouldn't be here!!");
            }
        } else if (!isNs1 && !isNs2) {
            //neither is a namespace declaration
            return doAttrCompare(a1, a2);
        } else {
            //one is a namespace prefix and the other isn't
            if (!isNs1) {
                return 1;
            } else if (!isNs2) {
                return -1;
            } else {
                System.out.println("we shouldn't be here either!!");
            }
        }
        return 0;
    }

    /**
     * Compares two attributes by namespace URI and then by local name; an
     * attribute without a namespace sorts first.
     *
     * @param a1 the first attribute.
     * @param a2 the second attribute.
     * @return a negative integer, zero, or a positive integer.
     */
    private int doAttrCompare(Attr a1, Attr a2) {
        //J-
        String ns1 = ops.getNamespaceURI(a1);
        String ns2 = ops.getNamespaceURI(a2);
        boolean hasEmptyNs1 = hasEmptyNamespace(a1);
        boolean hasEmptyNs2 = hasEmptyNamespace(a2);
        //J+
        if (!hasEmptyNs1 && !hasEmptyNs2) {
            int result = ns1.compareTo(ns2);
            if (result != 0) {
                return result;
            }
        }

        if (hasEmptyNs1 && !hasEmptyNs2) {
            return -1;
        } else if (!hasEmptyNs1 && hasEmptyNs2) {
            return 1;
        } else {
            String name1 = getLocalName(a1);
            String name2 = getLocalName(a2);
            if (name1 == null && name2 == null) {
                return 0;
            } else if (name1 == null) {
                return -1;
            } else if (name2 == null) {
                return 1;
            } else {
                return name1.compareTo(name2);
            }
        }
    }

    /**
     * Returns true if the attribute represents a namespace prefix.
     *
     * @param a  an <code>Attr</code>
     *
     * @return true if the attribute is a namespace declaration
     */
    static boolean isNamespacePrefix(Attr a) {
        String localName = getLocalName(a);
        if ("xmlns".equals(localName)) {
            return true;
        }

        String prefix = ops.getPrefix(a);
        if (prefix == null) {
            return false;
        }

        if (prefix.startsWith("xmlns")) {
            return true;
        }

        return false;
    }

    private static String getLocalName(Attr a) {
        return ops.getLocalName(a);
    }

    private boolean hasEmptyNamespace(Attr a) {
        return (ops.getNamespaceURI(a) == null);
    }
}
