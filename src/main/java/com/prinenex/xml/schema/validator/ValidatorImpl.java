/*
 * Validates a DOM document against a Schema, reporting each violation to the error listener and
 * carrying on rather than stopping at the first one. Control starts at validateDocument, which
 * treats the root as a strict global element. Element checks resolve a declaration, let xsi:type
 * override the declared type, and then branch into simple-type or complex-type checks. Complex
 * checks test the content mode, run the child elements through an automaton built from the content
 * particle, and match attributes against the declarations and the wildcard. The schema and
 * listener are fixed at construction, and one static DOMOperations helper resolves names and walks
 * the children.
 */
package com.prinenex.xml.schema.validator;

import com.prinenex.xml.schema.AttributeDeclaration;
import com.prinenex.xml.schema.AttributeGroup;
import com.prinenex.xml.schema.ComplexType;
import com.prinenex.xml.schema.DOMOperations;
import com.prinenex.xml.schema.ElementDeclaration;
import com.prinenex.xml.schema.Particle;
import com.prinenex.xml.schema.Schema;
import com.prinenex.xml.schema.SchemaConstants;
import com.prinenex.xml.schema.SchemaErrorListener;
import com.prinenex.xml.schema.SchemaException;
import com.prinenex.xml.schema.SimpleType;
import com.prinenex.xml.schema.Term;
import com.prinenex.xml.schema.Type;
import com.prinenex.xml.schema.Wildcard;

import java.util.Iterator;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/* package */ class ValidatorImpl implements Validator, SchemaConstants {

  Schema schema;

  /**
   * Receives every reported violation; nothing is thrown to callers, so validation continues after
   * each report.
   */
  SchemaErrorListener sel;

  /**
   * Shared by all instances and used for namespace, prefix and local-name resolution and for
   * stepping through element children.
   */
  static DOMOperations ops = new DOMOperations();

  ValidatorImpl(Schema schema, SchemaErrorListener sel) {
    this.schema = schema;
    this.sel = sel;
  }

  /**
   * Each carp overload wraps a rule code and up to three arguments in a SchemaException and hands
   * it to the listener.
   */
  void carp(SchemaException ex) {
    sel.schemaError(ex);
  }

  void carp(String rule) {
    carp(new SchemaException(rule));
  }

  void carp(String rule, Object o1) {
    carp(new SchemaException(rule, new Object[] { o1 }));
  }

  void carp(String rule, Object o1, Object o2) {
    carp(new SchemaException(rule, new Object[] { o1, o2 }));
  }

  void carp(String rule, Object o1, Object o2, Object o3) {
    carp(new SchemaException(rule, new Object[] { o1, o2, o3 }));
  }

  public void validateDocument(Document doc) {
    Element elt = doc.getDocumentElement();
    // The root is validated strictly, so a root with no global declaration is reported as
    // cvc-elt.1.1.
    validateElementAsGlobal(elt, PC_STRICT);
  }

  /**
   * Comments and processing instructions are ignored, but any text or CDATA child counts, even
   * whitespace: an element holding a single space is not empty.
   */
  public boolean isEmpty(Element elt) {
    Node subnode;
    for (subnode = elt.getFirstChild(); subnode != null; subnode = subnode
        .getNextSibling()) {
      switch (subnode.getNodeType()) {
      case Node.ELEMENT_NODE:
      case Node.TEXT_NODE:
      case Node.CDATA_SECTION_NODE:
        return false;
      }
    }
    return true;
  }

  /**
   * Text that trims to nothing is ignored, so whitespace between child elements passes; non-text
   * nodes fall to the empty default and are skipped.
   */
  public boolean hasNoCharacterContent(Element elt) {
    for (Node subnode = elt.getFirstChild(); subnode != null; subnode = subnode
        .getNextSibling()) {
      switch (subnode.getNodeType()) {
      case Node.TEXT_NODE:
      case Node.CDATA_SECTION_NODE:
        CharacterData cd = (CharacterData) subnode;
        String s = cd.getData();
        if (!"".equals(s.trim()))
          return false;
      default:
      }
    }
    return true;
  }

  public boolean hasNoElementContent(Element elt) {
    Node subnode;
    for (subnode = elt.getFirstChild(); subnode != null; subnode = subnode
        .getNextSibling()) {
      switch (subnode.getNodeType()) {
      case Node.ELEMENT_NODE:
        return false;
      default:
      }
    }
    return true;
  }

  /**
   * Null-safe equality, needed because unqualified names have a null namespace URI; two nulls
   * compare equal.
   */
  static boolean streq(String s1, String s2) {
    return (s1 == null ? s2 == null : s1.equals(s2));
  }

  public boolean isTypeDerivationOK(Type base, Type derived,
      Short prohibitedSubstitutions) {
    // Derivation is not checked; every derivation is accepted
    return true;
  }

  /**
   * Splits the xsi:type QName into prefix and local name and resolves the prefix against the
   * namespaces in scope at elt. For example, xs:string gives prefix xs and local name string.
   * Returns null when the attribute is absent.
   */
  public Type getXsiType(Element elt) {
    Attr attr = elt.getAttributeNodeNS(schema
        .getSchemaInstanceNamespace(), "type");
    if (attr == null)
      return null;
    String typeName = attr.getNodeValue();
    String prefix = ops.getPrefix(typeName);
    String localName = ops.getLocalName(typeName);
    String namespaceURI = ops.resolvePrefix(prefix, elt);
    return schema.getType(namespaceURI, localName);
  }

  public void validateElementAsGlobal(Element elt, short processContents) {
    ElementDeclaration decl;
    switch (processContents) {
    case PC_STRICT:
      decl = schema.getElement(ops.getNamespaceURI(elt), ops
          .getLocalName(elt));
      validateElementAsDecl(elt, decl);
      return;
    case PC_SKIP:
      // Nothing to do
      return;
    // Lax mode uses the global declaration when one exists, and otherwise checks the element
    // against anyType.
    case PC_LAX:
      decl = schema.getElement(ops.getNamespaceURI(elt), ops
          .getLocalName(elt));
      if (decl != null)
        validateElementAsDecl(elt, decl);
      else
        validateElementAsType(elt, schema.getType(schema
            .getSchemaNamespace(), "anyType"));
      return;
    }
    // Reached only for a mode other than strict, skip or lax.
    throw new RuntimeException();
  }

  public void validateElementAsDecl(Element elt, ElementDeclaration eltdecl) {
    // Besides reporting the missing declaration, lists global elements whose local name matches
    // ignoring case as a hint. For example, an undeclared Order with a declared order in namespace
    // N yields N:order.
    if (eltdecl == null) {
      carp("cvc-elt.1.1", elt);
      StringBuffer sb = new StringBuffer();
      Iterator it = schema.getAllElements();
      while (it.hasNext()) {
        ElementDeclaration ed = (ElementDeclaration) it.next();
        if (ops.getLocalName(elt).equalsIgnoreCase(ed.getLocalName())) {
          if (sb.length() > 0)
            sb.append(", ");
          sb.append(ed.getNamespaceURI());
          sb.append(':');
          sb.append(ed.getLocalName());
        }
      }
      if (sb.length() > 0)
        carp("cvc-elt.1.1.x", elt, sb.toString());
      return;
    }
    // A present xsi:type replaces the declared type outright; no derivation check is made here.
    Type localType = getXsiType(elt);
    Type actualType = eltdecl.getTypeDefinition();
    if (localType != null)
      actualType = localType;
    validateElementAsType(elt, actualType);
  }

  public void validateElementAsType(Element elt, Type type) {
    if (type == null) {
      carp("cvc-type.1.1", elt, type);
      return;
    }
    // For a simple type, only xmlns and xsi attributes may appear, and only the first other one is
    // reported. The element must also have no child elements, and its string value must parse as
    // the type.
    if (!type.isComplexType()) {
      NamedNodeMap nm = elt.getAttributes();
      for (int i = 0; i < nm.getLength(); i++) {
        Attr attr = (Attr) nm.item(i);
        String namespaceURI = ops.getNamespaceURI(attr);
        if (!streq(namespaceURI, NS_XMLNS)
            && !streq(namespaceURI, schema.getSchemaInstanceNamespace())) {
          carp("cvc-type.1.2.1.1", elt, type, attr);
          break;
        }
      }
      if (!hasNoElementContent(elt))
        carp("cvc-type.1.2.1.2", elt, type);
      if (!validateStringAsType(ops.stringValueOfNode(elt), (SimpleType)type))
        carp("cvc-type.1.2.1.3", elt, type);
      return;
    }
    validateElementAsComplexType(elt, (ComplexType) type);
  }

  /**
   * Returns false if this method finds an error in the abstract flag, content mode or attributes;
   * errors found by the child-sequence check are reported but do not change the result.
   */
  public boolean validateElementAsComplexType(Element elt, ComplexType type) {
    boolean rv = true;

    if (type.isAbstract()) {
      carp("cvc-complex-type.1.1", elt, type);
      rv = false;
    }
    switch (type.getContentMode()) {
    case CM_EMPTY:
      if (!isEmpty(elt)) {
        carp("cvc-complex-type.1.2.1", elt, type);
        rv = false;
      }
      break;
    case CM_SIMPLE:
      if (!hasNoElementContent(elt) || !validateStringAsType(ops.stringValueOfNode(elt), type.getSimpleContentType())) {
        carp("cvc-complex-type.1.2.2", elt, type);
        rv = false;
      }
      break;
    // Falls through into the mixed case, so element-only content is also checked against the
    // content particle.
    case CM_ELEMENT_ONLY:
      if (!hasNoCharacterContent(elt)) {
        carp("cvc-complex-type.1.2.3", elt, type);
        rv = false;
      }
    case CM_MIXED:
      validateElementSequenceAsParticle(elt, type.getContentParticle());
      break;
    }
    NamedNodeMap nm = elt.getAttributes();
    AttributeGroup ag = type.getAttributes();
    // Copies the attributes and declarations into arrays; req flags the required declarations and
    // is cleared on a match, so each is counted once and only missing ones stay flagged.
    Attr[] attrs = new Attr[nm.getLength()];
    for (int i = 0; i < attrs.length; i++)
      attrs[i] = (Attr) nm.item(i);
    AttributeDeclaration[] decls = new AttributeDeclaration[ag.getLength()];
    boolean[] req = new boolean[decls.length];
    int nreq = 0, nreqfound = 0;
    for (int i = 0; i < decls.length; i++) {
      decls[i] = ag.getItem(i);
      // The assignment stores the required flag and tests it in one step.
      if (req[i] = ag.isItemRequired(i))
        nreq++;
    }
    Wildcard awc = ag.getWildcard();
    for (int i = 0; i < attrs.length; i++) {
      String namespaceURI = ops.getNamespaceURI(attrs[i]);
      String localName = ops.getLocalName(attrs[i]);
      // Namespace declarations and xsi attributes are neither matched against declarations nor
      // offered to the wildcard.
      if (streq(namespaceURI, NS_XMLNS)
          || streq(namespaceURI, schema.getSchemaInstanceNamespace()))
        continue;
      int j;
      for (j = 0; j < decls.length; j++)
        if (streq(namespaceURI, decls[j].getNamespaceURI())
            && streq(localName, decls[j].getLocalName())) {
          validateAttributeAsDecl(attrs[i], decls[j]);
          if (req[j]) {
            nreqfound++;
            req[j] = false;
          }
          break;
        }
      // j equal to the declaration count means no declaration matched, so the wildcard's namespace
      // constraint decides whether the attribute is allowed.
      if (j == decls.length) {
        boolean ok = false;
        if (awc != null)
          switch (awc.getNamespaceConstraintMode()) {
          case NC_ANY:
            ok = true;
            break;
          case NC_NOT:
            ok = !streq(namespaceURI, awc.getNotNamespaceURI());
            break;
          case NC_SET:
            ok = awc.getNamespaceSet().contains(namespaceURI);
            break;
          default:
            // Reached only for a constraint mode other than any, not or set.
            throw new RuntimeException();
          }
        if (ok)
          validateAttributeAsGlobal(attrs[i], awc
              .getProcessContentsMode());
        else {
          carp("cvc-complex-type.1.3", elt, type, attrs[i]);
          rv = false;
        }
      }
    }
    // If every required attribute was found, the method returns here.
    if (nreqfound >= nreq)
      return rv;
    else
      rv = false;
    // Report each required attribute that was not found
    for (int i = 0; nreq > nreqfound; i++)
      if (req[i]) {
        // The scan stops once nreq falls to nreqfound: with three required and one found, it
        // reports the two still flagged and stops.
        String ns = decls[i].getNamespaceURI();
        String name;
        // An unqualified name is reported bare, and a qualified one gets a prefix found from the
        // declarations in scope at elt.
        if (ns == null)
          name = decls[i].getLocalName();
        else
          name = new StringBuffer().append(ops.reverseResolvePrefix(ns, elt))
              .append(":").append(decls[i].getLocalName()).toString();
        carp("cvc-complex-type.1.4", elt, type, name);
        nreq--;
      }
    return rv;
  }

  /**
   * Feeds each element child's name, in order, to a traverser over an automaton built from the
   * particle; text children are not seen. The returned term picks the check: a declaration is
   * validated recursively, a wildcard by its process-contents mode. The first unmatched child
   * stops the walk with its zero-based index, and later children go unchecked. After the last
   * child, the traverser must be in a finished state.
   */
  boolean validateElementSequenceAsParticle(Element parent, Particle part) {
    ContentModelNFA.Traverser tr = new ContentModelNFA().modelParticle(part)
        .createTraverser();
    int index = 0;
    Element elt = ops.firstElementChild(parent);
    while (elt != null) {
      Term term = tr.followConsumingTransition(ops.getNamespaceURI(elt),
          ops.getLocalName(elt));
      if (term == null) {
        carp("cvc-particle.x.1", parent, elt, new Integer(index));
        return false;
      }
      switch (term.getTermType()) {
      case TT_ELEMENT:
        validateElementAsDecl(elt, (ElementDeclaration) term);
        break;
      case TT_WILDCARD:
        Wildcard wc = (Wildcard) term;
        validateElementAsGlobal(elt, wc
            .getProcessContentsMode());
        break;
      default:
        throw new RuntimeException();
      }
      elt = ops.nextElementSibling(elt);
      index++;
    }
    if (!tr.isFinished()) {
      carp("cvc-particle.x.2", parent);
      return false;
    }
    return true;
  }

  /**
   * Strict mode sends a missing global declaration on to validateAttributeAsDecl, which reports
   * it; lax mode validates only when a declaration exists; skip does nothing.
   */
  boolean validateAttributeAsGlobal(Attr attr, short processContents) {
    boolean rv = true;

    AttributeDeclaration decl;
    switch (processContents) {
    case PC_STRICT:
      decl = schema.getAttribute(ops.getNamespaceURI(attr), ops
          .getLocalName(attr));
      if (validateAttributeAsDecl(attr, decl) == false)
        rv = false;
      return rv;
    case PC_SKIP:
      // Nothing to do
      return rv;
    case PC_LAX:
      decl = schema.getAttribute(ops.getNamespaceURI(attr), ops
          .getLocalName(attr));
      if (decl != null && validateAttributeAsDecl(attr, decl) == false)
        rv = false;
      return rv;
    }
    throw new RuntimeException();
  }

  /**
   * The fixed value is compared character for character with the raw attribute text, so an integer
   * attribute fixed at 1 reports the value 01.
   */
  boolean validateAttributeAsDecl(Attr attr, AttributeDeclaration decl) {
    boolean rv = true;
    if (decl == null) {
      carp("cvc-attribute.1.1", attr);
      return false;
    }
    if (!validateStringAsType(attr.getNodeValue(), decl.getTypeDefinition())) {
      carp("cvc-attribute.1.2", attr, decl.getTypeDefinition());
      rv = false;
    }
    if (decl.getValueConstraintMode() == VC_FIXED
        && !attr.getNodeValue().equals(decl.getValueConstraintValue())) {
      carp("cvc-attribute.1.3", attr);
      rv = false;
    }
    return rv;
  }

  /**
   * valueOf is called only to see whether it throws. A SchemaException goes to the listener as is
   * and is then summarised under cvc-simple-type; any other Throwable gets only the summary with
   * its message.
   */
  boolean validateStringAsType(String str, SimpleType type) {
    try {
      type.valueOf(str);
      return true;
    } catch (SchemaException ex) {
      sel.schemaError(ex);
      carp("cvc-simple-type", str, type, ex.getMessage());
      return false;
    } catch (Throwable ex) {
      carp("cvc-simple-type", str, type, ex.getMessage());
      return false;
    }
  }
}
