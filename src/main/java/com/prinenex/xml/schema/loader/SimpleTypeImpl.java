/*
 * Models a schema simple type. It builds its definition either from built-in arguments or by
 * reading a DOM declaration, then parses and validates lexical strings against it. readDefinition
 * hands off to restriction, list or union parsing, which fill in the variety, the base, item or
 * member types, the value type and the facets that valueOf later relies on. Parsing a string
 * normalizes whitespace and converts it through the ValueType; when validating, it also checks
 * facets down the base-type chain, from the topmost ancestor to this type. Facet lookups and
 * validation follow baseType until they reach the schema's anySimpleType, so a base type must be
 * fully set up before a derived type parses or validates.
 */
package com.prinenex.xml.schema.loader;

import com.prinenex.xml.schema.Facet;
import com.prinenex.xml.schema.SimpleType;
import com.prinenex.xml.schema.Type;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

class SimpleTypeImpl extends TypeImpl implements SimpleType {

    /**
     * Holds SV_ATOMIC, SV_LIST or SV_UNION; the private valueOf throws Error for any other value.
     */
    private short           variety;

    private boolean         isOrdered;
    private boolean         isBounded;
    private boolean         isNumeric;
    private short           cardinality;

    /**
     * For atomic types this is the root of the chain: a built-in atomic type with no base points
     * to itself, and derived types copy it from their base.
     */
    private SimpleTypeImpl           primitiveType;
    private SimpleTypeImpl           itemType;
    private SimpleTypeImpl[]         memberTypes;
    private ValueType       valueType;
    /**
     * Stays null until the first facet is added, so getFacets and getFacet must handle the null
     * case.
     */
    private List            facets;

    /**
     * Used for declarations read from the DOM; fields not set by super keep their defaults until
     * readDefinition runs.
     */
    SimpleTypeImpl(Element declaration, String namespaceURI, String localName,
        SchemaImpl schema) {

        super(declaration, namespaceURI, localName, schema);
    }

    /**
     * Creates a nameless type with no declaration element; its fields stay at their defaults until
     * something sets them, for example the package-visible parseRestriction(Element,
     * SimpleTypeImpl).
     */
    SimpleTypeImpl(SchemaImpl schema) {
        super(null, null, null, schema);
    }

    /**
     * Builds a built-in type from arguments instead of a declaration. The facets array is copied
     * into a new list, so later changes to the array do not affect this type. A base or item type
     * name is looked up in the XML Schema namespace, so that type must already be registered.
     * Union variety is not handled here and leaves the base, members and primitive unset.
     */
    SimpleTypeImpl(String namespaceURI, String localName,
        SchemaImpl schema, short variety,
        String baseOrItemTypeName, ValueType valueType,
        Facet[] facets,
        boolean isOrdered, boolean isBounded,
        short cardinality, boolean isNumeric) {

        super(null, namespaceURI, localName, schema);
        this.variety = variety;
        this.valueType = valueType;
        this.isOrdered = isOrdered;
        this.isBounded = isBounded;
        this.cardinality = cardinality;
        this.isNumeric = isNumeric;

        if (facets != null) {
            this.facets = new ArrayList();
            for (int i = 0; i < facets.length; i++) {
                this.facets.add(facets[i]);
            }
        }

        if (variety == SV_ATOMIC) {
            if (baseOrItemTypeName == null) {
                baseType = schema.getAnySimpleType();
                // A base-less atomic type is its own primitive, and derived built-ins inherit it
                // through base.primitiveType.
                primitiveType = this;
            } else {
                SimpleTypeImpl base = getBuiltinSimpleType(baseOrItemTypeName);
                baseType = base;
                primitiveType = base.primitiveType;
                // An explicit valueType wins; otherwise the base's converter is reused, so a
                // built-in derived from a DECIMAL-backed type with no converter of its own parses
                // as DECIMAL.
                if (this.valueType == null) {
                    this.valueType = base.valueType;
                }
            }
        } else if (variety == SV_LIST) {
            itemType = getBuiltinSimpleType(baseOrItemTypeName);
            baseType = schema.getAnySimpleType();
            this.valueType = ValueType.LIST;
        }
    }

    /**
     * Throws Error when the name is not registered in the XML Schema namespace; otherwise the cast
     * assumes the registered type is a SimpleTypeImpl.
     */
    private SimpleTypeImpl getBuiltinSimpleType(String name) {
        Type type = schema.getType(schema.NS_XS, name);
        if (type == null) {
            throw new Error();
        }
        return (SimpleTypeImpl) type;
    }

    public boolean isSimpleType() {
        return true;
    }

    public short getVariety() {
        return this.variety;
    }

    public SimpleType getPrimitiveTypeDefinition() {
        return this.primitiveType;
    }

    public SimpleType getItemTypeDefinition() {
        return this.itemType;
    }

    public SimpleType[] getMemberTypeDefinitions() {
        return this.memberTypes;      
    }

    public boolean isOrdered() {
        return this.isOrdered;
    }

    public boolean isBounded() {
        return this.isBounded;
    }

    public boolean isNumeric() {
        return this.isNumeric;
    }

    public short getCardinality() {
        return this.cardinality;
    }

    ValueType getValueType() {
        return this.valueType;
    }
    
    /**
     * Returns null rather than an empty iterator when there are no local facets; inherited facets
     * are never included.
     */
    public Iterator getFacets() {
        return (this.facets != null) ? this.facets.iterator() : null;
    }

    /**
     * Searches local facets in insertion order and returns the first of the requested type. Only
     * when none matches and recurse is set does it ask the base type, stopping at anySimpleType.
     * So a type with no local maxLength returns the nearest ancestor's maxLength.
     */
    public Facet getFacet(short facetType, boolean recurse) {
        if (facets != null) {
            int len = facets.size();
            for (int i = 0; i < len; i++) {
                FacetImpl facet = (FacetImpl) facets.get(i);
                if (facet != null && facet.getType() == facetType) {
                    return facet;
                }
            }
        }
        // The cast relies on every base below anySimpleType being a SimpleTypeImpl, which holds
        // for every base this class assigns.
        if (recurse && baseType != schema.getAnySimpleType()) {
            return ((SimpleTypeImpl) baseType).getFacet(facetType, true);
        } else {
            return null;
        }
    }

    /**
     * Formatting belongs entirely to the value type, so a restriction prints values like its base
     * unless it replaced valueType, as the binary encoding step does.
     */
    public String toString(Object value) {
        return this.valueType.toString(value);
    }

    /**
     * Skips facet checks for this type and for nested item and member parsing; whitespace
     * normalization and conversion errors still apply.
     */
    public Object uncheckedValueOf(String data) throws Exception {
        return valueOf(data, false);
    }

    public Object valueOf(String data) throws Exception {
        Object value;
        try {
            value = valueOf(data, true);
        } catch (Exception e) {
            throw e;
        }
        return value;
    }

    /**
     * The validate flag is passed into item and member parsing, so one flag governs the whole
     * nested structure.
     */
    private Object valueOf(String data, boolean validate) throws Exception {
        Object value;
        switch (variety) {
        case SV_ATOMIC:
        {
            // A null value type means there is no converter of its own, as with an abstract
            // built-in; error() reports it.
            if (this.valueType == null) {
                error(null,
                    "abstract base type cannot be used directly");
            }
            // whitespace handling facet
            Facet facet = getFacet(FACET_WHITESPACE, true);
            // The facet may come from any ancestor; values other than replace and collapse leave
            // data unchanged, as does having no facet at all.
            if (facet != null) {
                switch (((Number) facet.getValue()).shortValue()) {
                case WS_REPLACE:
                    data = ops.replaceWhiteSpace(data);
                    break;
                case WS_COLLAPSE:
                    data = ops.collapseWhiteSpace(data);
                    break;
                default:
                    break;
                }
            }
            // Validation receives the normalized string, so facets that inspect the lexical form
            // see the replaced or collapsed text.
            value = this.valueType.valueOf(data);
            if (validate) {
                validate(data, value);
            }
            return value;
        }
        case SV_UNION:
        {
            // Members are tried in declaration order and the first that parses, and validates when
            // asked, wins. With members integer then string, 12 becomes an integer and abc falls
            // through to string. A failure in the union's own facets also moves on to the next
            // member, and if every member fails the last exception is rethrown.
            Exception lastException = null;
            for (int i = 0; i < memberTypes.length; i++) {
                try {
                    value = memberTypes[i].valueOf(data, validate);
                    if (validate) {
                        validate(data, value);
                    }
                    return value;
                } catch (Exception e) {
                    lastException = e;
                }
            }
            throw lastException;
        }
        case SV_LIST:
        {
            // Splits on space, tab, newline and carriage return, so runs of whitespace and leading
            // or trailing whitespace produce no empty items; an empty string yields an empty list.
            StringTokenizer tokens = new StringTokenizer(data, " \t\n\r");
            ArrayList list = new ArrayList();
            while (tokens.hasMoreTokens()) {
                list.add(itemType.valueOf(tokens.nextToken(), validate));
            }
            if (validate) {
                // List facets such as length see the whole list, while each item has already been
                // checked by the item type.
                validate(data, list);
            }
            return list;
        }
        default:
            throw new Error();
        }
    }

    /**
     * Checks the base chain first and local facets after, so a value must satisfy every ancestor's
     * facets as well as this type's; an exception from any facet stops the remaining checks.
     */
    private void validate(String data, Object value) throws Exception {
        if (baseType != schema.getAnySimpleType()) {
            ((SimpleTypeImpl) baseType).validate(data, value);
        }
        if (facets != null) {
            int len = facets.size();
            for (int i = 0; i < len; i++) {
                FacetImpl facet = (FacetImpl) facets.get(i);
                facet.validate(data, value);
            }
        }
    }
    /**
     * Skips one optional leading annotation and dispatches on the next element; any other element
     * name leaves the type's fields unchanged.
     */
    void readDefinition() {
        Element e = ops.firstElementChild(declaration);
        if (ops.matchName(e, schema.NS_XS, "annotation")) {
            e = ops.nextElementSibling(e);
        }
        if (ops.matchName(e, schema.NS_XS, "restriction")) {
            parseRestriction(e);
        } else if (ops.matchName(e, schema.NS_XS, "list")) {
            parseList(e);
        } else if (ops.matchName(e, schema.NS_XS, "union")) {
            parseUnion(e);
        }
    }

    /**
     * Requires exactly one of a base attribute and a nested simpleType. A nested simpleType is
     * built as an anonymous type and read fully before this type copies from it. The element
     * passed on is the first sibling after the annotation and nested type, where facets begin.
     */
    private void parseRestriction(Element e) {
        SimpleTypeImpl sbase = null;
        String typeRef = e.getAttribute("base");
        if (typeRef.length() > 0) {
            sbase = getSimpleType(e, typeRef);
        } 
        e = ops.firstElementChild(e);
        if (e != null &&
            ops.matchName(e, schema.NS_XS, "annotation")) {

            e = ops.nextElementSibling(e);
        }
        if (e != null && ops.matchName(e, schema.NS_XS, "simpleType")) {
            if (sbase != null) {
                error(null,
                    "simpleType cannot have base and nested simpleType", e);
            }
            sbase = new SimpleTypeImpl(e, null, null, schema);
            sbase.readDefinition();
            e = ops.nextElementSibling(e);
        } else {
            if (sbase == null) {
                error(null,
                    "simpleType must have base or nested simpleType",
                    e);
            }
        }
        parseRestriction(e, sbase);
    }

    /**
     * Copies every property of the base first, so a restriction starts identical to it. baseType
     * must be set before facets are parsed, because parseFacet looks up fixed ancestor facets
     * through it.
     */
    void parseRestriction(Element e, SimpleTypeImpl sbase) {
        baseType = sbase;
        variety = sbase.variety;
        isOrdered = sbase.isOrdered;
        isBounded = sbase.isBounded;
        isNumeric = sbase.isNumeric;
        cardinality = sbase.cardinality;
        itemType = sbase.itemType;
        memberTypes = sbase.memberTypes;
        primitiveType = sbase.primitiveType;
        valueType = sbase.valueType;

        // A restriction of the XML Schema type named binary must choose its encoding. The scan
        // starts at e and uses the first encoding element among the siblings.
        boolean needEncoding = sbase.localName != null &&
            sbase.localName.equals("binary") &&
            schema.NS_XS.equals(sbase.namespaceURI);
        if (needEncoding) {
            Element e2 = e;
            while (e2 != null) {
                if (ops.matchName(e2, schema.NS_XS, "encoding")) {
                    String encoding = e2.getAttribute("value");
                    if (encoding.equals("hex")) {
                        this.valueType = ValueType.BINARY_HEX;
                    } else if (encoding.equals("base64")) {
                        this.valueType = ValueType.BINARY_BASE64;
                    } else {
                        error(null,
                            "invalid encoding", e2, "value");
                    }
                    needEncoding = false;
                    break;
                } else {
                    e2 = ops.nextElementSibling(e2);
                }
            }
            if (needEncoding) {
                error(null,
                    "binary restriction must have encoding facet", e);
            }
        }

        // Every XML Schema element among the remaining siblings is offered to parseFacet, and only
        // the non-null results are stored.
        while (e != null) {
            if (schema.NS_XS.equals(ops.getNamespaceURI(e))) {
                FacetImpl facet = parseFacet(e);
                if (facet != null) {
                    if (this.facets == null) {
                        this.facets = new ArrayList();
                    }
                    this.facets.add(facet);
                }
            }
            e = ops.nextElementSibling(e);
        }
        // bind runs only after all local facets are in the list, so getFacet on this type already
        // finds any of them while binding.
        if (this.facets != null) {
            int len = this.facets.size();
            for (int i = 0; i < len; i++) {
                FacetImpl facet = (FacetImpl) this.facets.get(i);
                facet.bind();
            }
        }
        // Recomputes bounds from facets anywhere in the chain. An atomic type needs both a lower
        // and an upper bound: a local maxExclusive plus an inherited minInclusive makes it bounded
        // and finite. A list is bounded by length, or by minLength together with maxLength. Union
        // restrictions keep the copied flags.
        switch(variety) {
        case SV_ATOMIC:
            if ((getFacet(FACET_MIN_INCLUSIVE, true) != null ||
                getFacet(FACET_MIN_EXCLUSIVE, true) != null) &&
                (getFacet(FACET_MAX_INCLUSIVE, true) != null ||
                getFacet(FACET_MAX_EXCLUSIVE, true) != null)) {

                this.isBounded = true;
                this.cardinality = SC_FINITE;
            }
            break;
        case SV_LIST:
            if (getFacet(FACET_LENGTH, true) != null ||
                (getFacet(FACET_MIN_LENGTH, true) != null &&
                getFacet(FACET_MAX_LENGTH, true) != null)) {

                this.isBounded = true;
                this.cardinality = SC_FINITE;
            }
            break;
        }
    }

    /**
     * Takes the item type from the itemType attribute or a nested simpleType, never both, and
     * rejects item types that are themselves lists. The ordered, bounded and numeric flags keep
     * their defaults.
     */
    private void parseList(Element e) {
        String typeRef = e.getAttribute("itemType");
        if (typeRef.length() > 0) {
            this.itemType = getSimpleType(e, typeRef);
        }
        e = ops.firstElementChild(e);
        if (e != null &&
            ops.matchName(e, schema.NS_XS, "annotation")) {

            e = ops.nextElementSibling(e);
        }
        if (e != null && ops.matchName(e, schema.NS_XS, "simpleType")) {
            if (this.itemType != null) {
                error(null,
                    "list type cannot have itemType and nested simpleType", e);
            }
            this.itemType = new SimpleTypeImpl(e, null, null, schema);
            this.itemType.readDefinition();
        } else {
            if (this.itemType == null) {
                error(null,
                    "list type must have itemType or nested simpleType");
            }
        }
        if (this.itemType.variety == SV_LIST) {
            error(null, "item type of list cannot be list");
        }
        this.baseType = schema.getAnySimpleType();
        this.valueType = ValueType.LIST;
        this.variety = SV_LIST;
        this.cardinality = SC_COUNTABLY_INFINITE;
    }

    /**
     * Collects member types from the memberTypes attribute first, then nested simpleTypes in
     * document order; this is also the order in which valueOf tries members.
     */
    private void parseUnion(Element e) {
        ArrayList members = new ArrayList();
        String membersAttr = e.getAttribute("memberTypes");
        if (membersAttr.length() > 0) {
            StringTokenizer memberTokens =
                new StringTokenizer(membersAttr, " \t\n\r");
            while (memberTokens.hasMoreTokens()) {
                String typeRef = memberTokens.nextToken();
                SimpleTypeImpl type = getSimpleType(e, typeRef);
                members.add(type);
            }
        }

        e = ops.firstElementChild(e);
        if (e != null &&
            ops.matchName(e, schema.NS_XS, "annotation")) {

            e = ops.nextElementSibling(e);
        }
        while (e != null) {
            if (ops.matchName(e, schema.NS_XS, "simpleType")) {
                SimpleTypeImpl type = new SimpleTypeImpl(e, null, null, schema);
                type.readDefinition();
                members.add(type);
            }
            e = ops.nextElementSibling(e);
        }
        if (members.size() < 1) {
            error(null,
                "union type must have memberTypes or nested simpleType");
        }

        memberTypes = new SimpleTypeImpl[members.size()];
        members.toArray(memberTypes);
        baseType = schema.getAnySimpleType();

        variety = SV_UNION;
        cardinality = SC_COUNTABLY_INFINITE;

        // Folds getCommonAncestor over the members; once it becomes null it stays null. A union is
        // ordered or bounded only if every member is and they share an ancestor below
        // anySimpleType, while finite and numeric only need every member to qualify.
        Type commonAncestor = memberTypes[0];
        boolean allFinite = true;
        boolean allBounded = true;
        boolean allOrdered = true;
        boolean allNumeric = true;

        for (int i = 0; i < memberTypes.length; i++) {
            SimpleType type = memberTypes[i];
            if (i > 0 && commonAncestor != null) {
                commonAncestor = getCommonAncestor(commonAncestor, type);
            }
            if (type.getCardinality() != SC_FINITE) {
                allFinite = false;
            }
            if (!type.isBounded()) {
                allBounded = false;
            }
            if (!type.isOrdered()) {
                allOrdered = false;
            }
            if (!type.isNumeric()) {
                allNumeric = false;
            }
        }
        if (allFinite) {
            cardinality = SC_FINITE;
        }
        if (allBounded && commonAncestor != null) {
            isBounded = true;
        }
        if (allOrdered && commonAncestor != null) {
            isOrdered = true;
        }
        if (allNumeric) {
            isNumeric = true;
        }
    }

    /**
     * Walks type1's base chain outward and, at each step, searches type2's chain for the same
     * object. It returns the first match, or null when the only shared type is anySimpleType. With
     * A and C both restricting B, A is not in C's chain, so B is returned on the second outer
     * step.
     */
    private Type getCommonAncestor(Type type1, Type type2) {
        Type any = schema.getAnySimpleType();
        while (type1 != any) {
            Type common = type2;
            while (common != any) {
                if (common == type1) {
                    return common;
                }
                common = common.getBaseType();
            }
            type1 = type1.getBaseType();
        }
        return null;
    }

    /**
     * A local facet that repeats a fixed ancestor facet with an equal value is dropped, since
     * validate already checks the ancestor's facet; a different value is an error. Non-fixed
     * inherited facets are overridden, because getFacet finds local facets first.
     */
    private FacetImpl parseFacet(Element e) {
        FacetImpl facet = FacetImpl.newInstance(e, this);
        if (facet == null) {
            // Ignore elements that FacetImpl does not turn into a facet.
            return null;
        }
        Facet otherFacet =
            ((SimpleTypeImpl) baseType).getFacet(facet.getType(), true);
        if (otherFacet != null && otherFacet.isFixed()) {
            if (facet.getValue().equals(otherFacet.getValue())) {
                return null;
            } else {
                error(null, "cannot override fixed facet", e);
            }
        }
        return facet;
    }

    private SimpleTypeImpl getSimpleType(Element e, String typeRef) {
        TypeImpl type = schema.getType(e, typeRef);
        // instanceof is false for null, so an unresolved reference is reported the same way as one
        // naming a non-simple type.
        if (!(type instanceof SimpleTypeImpl)) {
            error(null,
                new StringBuffer().
                append("must reference simpleType: ").
                append(typeRef).toString(),
                e);
        }
        return (SimpleTypeImpl) type;
    }
}
