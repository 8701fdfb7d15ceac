/*
 * Implements the XPath axes as static a_ methods over DOM nodes and hands out AxisEvaluator
 * objects that invoke them by reflection. getAxis builds an evaluator the first time a name is
 * requested and stores it in a shared synchronized map; an unknown name yields null. The reverse
 * axes recurse toward the root before appending, so every axis returns its nodes in document
 * order.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.util.NodeArray;
import com.prinenex.xpath.util.NodeListToNamedNodeMapAdapter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class AxisLibrary {

  /**
   * Keyed by the axis name exactly as passed to getAxis, hyphens included.
   */
  static Map cache = Collections.synchronizedMap(new HashMap());

  private AxisLibrary() {
    throw new Error();
  }

  /**
   * An attribute has no DOM parent node, so its owner element serves as its XPath parent. A null
   * result ends the upward walks in the ancestor, following and preceding axes.
   */
  private static Node parent(Node n) {
    int t = n.getNodeType();
    if (t == Attr.ATTRIBUTE_NODE) {
      return ((Attr)n).getOwnerElement();
    } else {
      return n.getParentNode();
    }
  }

  /**
   * Class objects for the reflective method lookup, loaded on first need.
   */
  static Class axisLibraryClass;
  static Class nodeClass;

  // Axis backed by the static "a_<name>" method of this class, looked up by reflection
  static class AxisEvaluatorImpl extends AxisEvaluator {

    String name;
    short principalNodeType;
    java.lang.reflect.Method method;
    boolean isReverseAxis;

    AxisEvaluatorImpl(String name)
    throws NoSuchMethodException {
      this.name = name;
      // The name "descendant-or-self" resolves to a_descendant_or_self(Node). A missing method
      // throws NoSuchMethodException, which getAxis turns into null.
      method = ((axisLibraryClass != null)? axisLibraryClass:
                  (axisLibraryClass = loadClass("com.prinenex.xpath.evaluator.AxisLibrary")))
               .getMethod("a_" + name.replace('-','_'), 
                          new Class[]{((nodeClass != null)? nodeClass:
                                         (nodeClass = loadClass("org.w3c.dom.Node")))});
      // Only the attribute and namespace axes have attribute nodes as their principal type.
      if (name.equals("attribute") || name.equals("namespace")) {
        principalNodeType = Node.ATTRIBUTE_NODE;
      } else {
        principalNodeType = Node.ELEMENT_NODE;
      }
      // Substring tests mark preceding, preceding-sibling, ancestor, ancestor-or-self and parent
      // as reverse; following, descendant, child, self and attribute stay forward.
      if (name.indexOf("preceding") != -1 ||
          name.indexOf("ancestor") != -1 ||
          name.indexOf("parent") != -1) {
        isReverseAxis = true;
      } else {
        isReverseAxis = false;
      }
    }

    public NodeArray evaluate(Node node) {
      try {
        // The receiver is null because the axis methods are static. Any reflective failure,
        // including an exception thrown inside the axis method, returns an empty array.
        return (NodeArray)method.invoke(null, new Object[]{node});
      } catch (Exception ex) {
        return new NodeArray();
      }
    }

    public short getPrincipalNodeType() {
      return this.principalNodeType;
    }

    public String toString() {
      return this.name;
    }

    public boolean isReverseAxis() {
      return isReverseAxis;
    }
  }

  static public AxisEvaluator getAxis(String name) {
    AxisEvaluator axis = (AxisEvaluator)cache.get(name);
    if (axis == null) {
      try {
        axis = new AxisEvaluatorImpl(name);
        cache.put(name, axis);
      } catch (Exception ex) {
        return null;
      }
    }
    return axis;
  }


  public static NodeArray a_self(Node node) {
    NodeArray na = new NodeArray();
    na.add(node);
    return na;
  }

  public static NodeArray a_child(Node node) {
    return new NodeArray(node.getChildNodes());
  }

  /**
   * Preorder depth-first walk that appends each child before that child's own subtree, which keeps
   * document order; attributes are not children, so they are not visited.
   */
  private static void collectDescendants(Node node, NodeArray na) {
    NodeList nl = node.getChildNodes();
    int l = nl.getLength();
    for (int i = 0; i < l; ++i) {
      Node d = nl.item(i);
      na.add(d);
      collectDescendants(d, na);
    }
  }

  public static NodeArray a_descendant(Node node) {
    NodeArray na = new NodeArray();
    collectDescendants(node, na);
    return na;
  }

  public static NodeArray a_descendant_or_self(Node node) {
    NodeArray na = new NodeArray();
    na.add(node);
    collectDescendants(node, na);
    return na;
  }

  public static NodeArray a_parent(Node node) {
    NodeArray na = new NodeArray();
    Node p = parent(node);
    if (p != null) na.add(p);
    return na;
  }

  /**
   * Recurses up to the root and appends on the way back. Called on b in the chain document > a >
   * b, it returns [document, a, b].
   */
  public static NodeArray a_ancestor_or_self(Node node) {
    NodeArray na;
    if (node != null) {
      na = a_ancestor_or_self(parent(node));
      na.add(node);
    } else {
      na = new NodeArray();
    }
    return na;
  }

  public static NodeArray a_ancestor(Node node) {
    // Starting at the parent leaves the node itself out.
    return a_ancestor_or_self(parent(node));
  }

  /**
   * Moves forward from the node, leaving it out, in document order.
   */
  public static NodeArray a_following_sibling(Node node) {
    NodeArray na = new NodeArray();
    while ((node = node.getNextSibling()) != null) {
      na.add(node);
    }
    return na;
  }

  /**
   * Recursing on the previous sibling appends the first sibling first. For siblings a, b, c called
   * on c, the result is [a, b].
   */
  public static NodeArray a_preceding_sibling(Node node) {
    Node sib = node.getPreviousSibling();
    NodeArray na;
    if (sib == null) {
      na = new NodeArray();
    } else {
      na = a_preceding_sibling(sib);
      na.add(sib);
    }
    return na;
  }

  /**
   * Climbs from the node through each ancestor and, at every level, appends each later sibling
   * followed by its subtree. Ancestors and the node's own descendants are never added.
   */
  public static NodeArray a_following(Node node) {
    NodeArray na = new NodeArray();
    while (node != null) {
      for (Node sib = node.getNextSibling();
           sib != null;
           sib = sib.getNextSibling()) {
        na.add(sib);
        collectDescendants(sib, na);
      }
      node = parent(node);
    }
    return na;
  }

  /**
   * Collects the parent's preceding nodes first by recursion, then this node's earlier siblings,
   * each followed by its subtree, which keeps document order. Ancestors are never added because
   * only siblings are added at each level.
   */
  public static NodeArray a_preceding(Node node) {
    NodeArray na;
    Node p = parent(node);
    if (p != null) {
      na = a_preceding(p);
    } else {
      na = new NodeArray();
    }
    NodeArray nl = a_preceding_sibling(node);
    for (int l = nl.getLength(),i = 0; i < l; ++i) {
      Node sib = nl.item(i);
      na.add(sib);
      collectDescendants(sib, na);
    }
    return na;
  }

  /**
   * Uses the attribute map as is when it also implements NodeList, and otherwise wraps it in an
   * adapter so NodeArray can take it.
   */
  public static NodeArray a_attribute(Node node) {
    NamedNodeMap nm = node.getAttributes();
    NodeList nl;
    if (nm instanceof NodeList) {
      nl = (NodeList)nm;
    } else {
      nl = new NodeListToNamedNodeMapAdapter(nm);
    }
    return new NodeArray(nl);
  }

  /**
   * Filters the attribute array in place, keeping only attributes whose prefix is xmlns, then cuts
   * it to the kept count. Attributes id, xmlns:a, xmlns:b become [xmlns:a, xmlns:b] with length 2.
   */
  public static NodeList a_namespace(Node node) {
    NodeArray na = a_attribute(node);
    int j = 0;
    for (int i = 0; i < na.len; ++i) {
      Node x = na.nodes[i];
      if ("xmlns".equals(x.getPrefix())) {
        na.nodes[j++] = x;
      }
    }
    na.truncate(j);
    return na;
  }

  /**
   * Rethrows a missing class as NoClassDefFoundError, so callers need not handle the checked
   * exception.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
