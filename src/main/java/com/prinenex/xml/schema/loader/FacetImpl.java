/*
 * Builds facet objects from XML Schema facet elements and checks values against them. newInstance
 * reads the element's local name, its value attribute and its fixed flag, parses the value with
 * the schema's long type or the restricted type's base type, and returns the matching subclass. A
 * repeated pattern or enumeration is merged into the facet the type already holds, and null is
 * returned instead of a new object. Every subclass implements validate, which throws an Exception
 * naming the facet when a tested value breaks it. Pattern's bind must run after all merges and
 * before validate, because only bind compiles its regex.
 */
package com.prinenex.xml.schema.loader;

import com.prinenex.xml.schema.Facet;
import com.prinenex.xml.schema.SchemaConstants;
import com.prinenex.xml.schema.SimpleType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

abstract class FacetImpl implements Facet {

    /**
     * Returns null in three cases: the facet name is not recognised, the value was merged into an
     * existing pattern or enumeration, or reading failed and the failure was reported through the
     * schema.
     */
    static FacetImpl newInstance(Element e, SimpleTypeImpl stype) {

        // The schema namespace decides which facet names are accepted: precision, scale and
        // encoding in the 2000/10 namespace, and totalDigits and fractionDigits in the 2001
        // namespace.
        String schemaNS = stype.schema.NS_XS ;

        String data = e.getAttribute("value") ;
        final String name = SimpleTypeImpl.ops.getLocalName(e) ;
        // Only the exact text "true" makes the facet fixed, so a missing attribute or any other
        // value gives false.
        boolean isFixed = "true".equals(e.getAttribute("fixed")) ;
        // Length, digit-count and scale facets are all parsed with the schema's long type, and
        // their validate methods later read the result as a Number.
        SimpleType longType = (SimpleTypeImpl) stype.schema.getType(schemaNS,"long") ;
        ValueType valueType = stype.getValueType() ;

        Object value ;

        try {
            if (name.equals("length")) {
                value = longType.valueOf(data) ;
                return new Length(value,isFixed,valueType) ;
            }

            if (name.equals("minLength")) {
                value = longType.valueOf(data) ;
                return new MinLength(value,isFixed,valueType) ;
            }

            if (name.equals("maxLength")) {
                value = longType.valueOf(data) ;
                return new MaxLength(value,isFixed,valueType) ;
            }

            if (name.equals("pattern")) {
                // If the type already has a pattern facet, this value is joined onto it with '|'.
                // Returning null tells the caller that no new facet was created.
                FacetImpl otherFacet =
                    (FacetImpl) stype.getFacet(PATTERN, false) ;

                if (otherFacet != null) {
                    otherFacet.appendValue(data) ;
                    return null ;
                }
                return new Pattern(data,isFixed) ;
            }

            if (name.equals("enumeration")) {
                // Enumeration values are parsed in the base type's value space, so validate can
                // compare them with equals against parsed test values.
                value = getBaseTypeValue(stype,data) ;

                FacetImpl otherFacet =
                    (FacetImpl) stype.getFacet(ENUMERATION, false) ;

                if (otherFacet != null) {
                    otherFacet.appendValue(value) ;
                    return null ;
                }
                return new Enumeration(value,isFixed,valueType) ;
            }

            if (name.equals("whiteSpace")) {
                // The text is whitespace-collapsed before matching, so padded text such as "
                // collapse " is still accepted.
                data = SimpleTypeImpl.ops.collapseWhiteSpace(data) ;
                short v ;

                if (data.equals("preserve"))
                    v = SchemaConstants.WS_PRESERVE ;
                else if (data.equals("replace"))
                    v = SchemaConstants.WS_REPLACE ;
                else if (data.equals("collapse"))
                    v = SchemaConstants.WS_COLLAPSE ;
                else
                    throw new Error("invalid whiteSpace: " + data) ;

                return new WhiteSpace(v,isFixed) ;
            }

            if (name.equals("maxInclusive")) {
                value = getBaseTypeValue(stype,data) ;
                return new MaxInclusive(value,isFixed,valueType) ;
            }

            if (name.equals("maxExclusive")) {
                value = getBaseTypeValue(stype,data) ;
                return new MaxExclusive(value,isFixed,valueType) ;
            }

            if (name.equals("minExclusive")) {
                value = getBaseTypeValue(stype,data) ;
                return new MinExclusive(value,isFixed,valueType) ;
            }

            if (name.equals("minInclusive")) {
                value = getBaseTypeValue(stype,data) ;
                return new MinInclusive(value,isFixed,valueType) ;
            }

            // The 2000/10 name precision and the 2001 name totalDigits both produce the same
            // Precision facet.
            if ((name.equals("precision")
                 && schemaNS == "http://www.w3.org/2000/10/XMLSchema")
                || (name.equals("totalDigits")
                    && schemaNS == "http://www.w3.org/2001/XMLSchema")) {
                Number longValue = (Number) longType.valueOf(data) ;
                return new Precision(longValue,isFixed,valueType) ;
            }

            // The 2000/10 name scale and the 2001 name fractionDigits both produce the same Scale
            // facet.
            if ((name.equals("scale")
                 && schemaNS == "http://www.w3.org/2000/10/XMLSchema")
                || (name.equals("fractionDigits")
                    && schemaNS == "http://www.w3.org/2001/XMLSchema")) {
                Number longValue = (Number) longType.valueOf(data) ;
                return new Scale(longValue,isFixed,valueType) ;
            }

            // Encoding is only accepted under the 2000/10 namespace.
            if (name.equals("encoding")
                && schemaNS == "http://www.w3.org/2000/10/XMLSchema") {
                return new Encoding(data,isFixed) ;
            }

            // An unrecognised facet name yields null without reporting an error.
            return null ;

        } catch (Exception ex) {
            // The facet element is given as the error node, with no rule and no attribute, and
            // null is returned so the caller adds no facet.
            stype.schema.error((String) null,
                                ex,
                                e,
                                (String) null,
                                (String) null) ;
            return null ;
        } catch (Error ex) {
            stype.schema.error((String) null,
                                ex,
                                e,
                                (String) null,
                                (String) null) ;

            return null ;
        } catch (Throwable ex) {
            stype.schema.error((String) null,
                                ex,
                                e,
                                (String) null,
                                (String) null) ;

            return null ;
        }
    }

    /**
     * Parses facet text with the base type's valueOf. When the base is the schema's "binary" type,
     * the restricted type's own ValueType parses the text instead.
     */
    private static Object getBaseTypeValue(SimpleTypeImpl stype,String data)
        throws Exception {

        SimpleTypeImpl sbase = (SimpleTypeImpl) stype.getBaseType() ;

        if (stype.schema.NS_XS.equals(sbase.namespaceURI)
            && "binary".equals(sbase.localName))
            return stype.getValueType().valueOf(data) ;

        return sbase.valueOf(data) ;
    }

    protected FacetImpl(short type,
                         Object value,
                         boolean isFixed,
                         ValueType valueType) {

        this.type = type ;
        this.value = value ;
        this.isFixed = isFixed ;
        this.valueType = valueType ;
    }

    public short getType() {

        return type ;
    }

    public Object getValue() {

        return value ;
    }

    public boolean isFixed() {

        return isFixed ;
    }

    /**
     * Facets other than Pattern and Enumeration cannot take more values, so the default returns
     * false.
     */
    boolean appendValue(Object newValue) {

        return false ;
    }

    /**
     * Does nothing by default. Pattern overrides it to compile the regex it has accumulated.
     */
    void bind() {

    }

    /**
     * testData is the raw lexical text and testValue is the parsed value; an implementation
     * returns normally when the value passes and throws when it does not.
     */
    abstract void validate(String testData,Object testValue)
        throws Exception ;

    static class Length extends FacetImpl {

        Length(Object value,boolean isFixed,ValueType valueType) {

            super(LENGTH,value,isFixed,valueType) ;
        }

        void validate(String testData,Object testValue)
            throws Exception {

            // The value fails when its length differs from the facet value: with length 3, a
            // length of 4 fails.
            if (valueType.length(testValue) != ((Number) value).longValue())
                throw new Exception("length " + value) ;
        }
    }

    static class MinLength extends FacetImpl {

        MinLength(Object value,boolean isFixed,ValueType valueType) {

            super(MIN_LENGTH,value,isFixed,valueType) ;
        }

        void validate(String testData,Object testValue)
            throws Exception {

            // With minLength 2, a length of 1 fails and a length of 2 passes.
            if (valueType.length(testValue) < ((Number) value).longValue())
                throw new Exception("minLength " + value) ;
        }
    }

    static class MaxLength extends FacetImpl {

        MaxLength(Object value,boolean isFixed,ValueType valueType) {

            super(MAX_LENGTH,value,isFixed,valueType) ;
        }

        void validate(String testData,Object testValue)
            throws Exception {

            // With maxLength 5, a length of 6 fails and a length of 5 passes.
            if (valueType.length(testValue) > ((Number) value).longValue())
                throw new Exception("maxLength " + value) ;
        }
    }

    static class Pattern extends FacetImpl {

        Pattern(String value,boolean isFixed) {

            super(PATTERN,value,isFixed,ValueType.STRING) ;
        }

        boolean appendValue(Object newValue) {

            // Patterns [0-9]+ and [a-z]+ become [0-9]+|[a-z]+, so text matching either one passes.
            this.value =  ((String) value) + '|' + newValue ;
            return true ;
        }

        void bind() {

            // Only the text held at this moment is compiled, so appends made after bind do not
            // reach the regex.
            regex = java.util.regex.Pattern.compile((String) value) ;
        }

        void validate(String testData,Object testValue)
            throws Exception {

            // Matching uses the lexical text and must cover the whole string.
            if (!regex.matcher(testData).matches())
                throw new Exception("pattern " + value) ;
        }

        private java.util.regex.Pattern regex ;
    }

    static class Enumeration extends FacetImpl {

        Enumeration(Object value,boolean isFixed,ValueType valueType) {

            // The facet value is a list that collects every enumeration value for the type. The
            // constructor adds the first value, and repeated entries are appended as they arrive.
            super(ENUMERATION,new ArrayList(),isFixed,valueType) ;
            appendValue(value) ;
        }

        boolean appendValue(Object newValue) {

            ((List) value).add(newValue) ;
            return true ;
        }

        void validate(String testData,Object testValue)
            throws Exception {

            List list = (List) value;
            int len = list.size();

            for (int i = 0 ; i < len ; i++) {

                // Values are compared with equals, so the result depends on the parsed values' own
                // equality; duplicate entries are harmless.
                if (testValue.equals(list.get(i)))
                    return ;
            }

            // The message contains the whole list of allowed values.
            throw new Exception("enumeration " + value) ;
        }
    }

    /**
     * Covers facets that only carry a value: validate never rejects anything.
     */
    static class ValueHolder extends FacetImpl {

        ValueHolder(short type,
                     Object value,
                     boolean isFixed,
                     ValueType valueType) {

            super(type,value,isFixed,valueType) ;
        }

        void validate(String testData,Object testValue)
            throws Exception {

        }
    }

    static class WhiteSpace extends ValueHolder {

        // value is BigInteger
        WhiteSpace(short value,boolean isFixed) {

            // Stores the WS_ constant as a BigInteger with the INTEGER value type.
            super(WHITE_SPACE,BigInteger.valueOf(value),isFixed,ValueType.INTEGER) ;
        }
    }

    static class MaxInclusive extends FacetImpl {

        MaxInclusive(Object value,boolean isFixed,ValueType valueType) {

            super(MAX_INCLUSIVE,value,isFixed,valueType) ;
        }

        void validate(String testData,Object testValue)
            throws Exception {

            // The value fails when the bound is less than it: with maxInclusive 10, 10 passes and
            // 11 fails.
            if (((Comparable) value).compareTo(testValue) < 0)
                throw new Exception("maxInclusive " + value) ;
        }
    }

    static class MaxExclusive extends FacetImpl {

        MaxExclusive(Object value,boolean isFixed,ValueType valueType) {

            super(MAX_EXCLUSIVE,value,isFixed,valueType) ;
        }

        void validate(String testData,Object testValue)
            throws Exception {

            // The value fails when it is equal to or above the bound: with maxExclusive 10, 9
            // passes and 10 fails.
            if (((Comparable) value).compareTo(testValue) <= 0)
                throw new Exception("maxExclusive " + value) ;
        }
    }

    static class MinExclusive extends FacetImpl {

        MinExclusive(Object value,boolean isFixed,ValueType valueType) {

            super(MIN_EXCLUSIVE,value,isFixed,valueType) ;
        }

        void validate(String testData,Object testValue)
            throws Exception {

            // The value fails when it is equal to or below the bound: with minExclusive 0, 0 fails
            // and 1 passes.
            if (((Comparable) value).compareTo(testValue) >= 0)
                throw new Exception("minExclusive " + value) ;
        }
    }

    static class MinInclusive extends FacetImpl {

        MinInclusive(Object value,boolean isFixed,ValueType valueType) {

            super(MIN_INCLUSIVE,value,isFixed,valueType) ;
        }

        void validate(String testData,Object testValue)
            throws Exception {

            // The value fails when it is below the bound: with minInclusive 0, 0 passes and -1
            // fails.
            if (((Comparable) value).compareTo(testValue) > 0)
                throw new Exception("minInclusive " + value) ;
        }
    }

    static class Precision extends FacetImpl {

        // value is a digit count; stored as 10^count in a BigInteger
        Precision(Number value,boolean isFixed,ValueType valueType) {

            super(PRECISION,null,isFixed,valueType) ;
            BigInteger bint = BigInteger.valueOf(10) ;

            // The digit count is turned into a power of ten through intValue: 5 digits become
            // 100000. This bound is what exceedsPrecision receives and what the error message
            // shows.
            this.value = bint.pow(value.intValue()) ;
        }

        void validate(String testData,Object testValue)
            throws Exception {

            if (valueType.exceedsPrecision(testValue,(BigInteger) value))
                throw new Exception("precision " + value) ;
        }
    }

    static class Scale extends FacetImpl {

        // value is a Number holding the digit count
        Scale(Number value,boolean isFixed,ValueType valueType) {

            super(SCALE,value,isFixed,valueType) ;
        }

        void validate(String testData,Object testValue)
            throws Exception {

            // The value fails when getScale reports more fractional digits than the facet allows:
            // with 2 allowed, a result of 3 fails.
            if (valueType.getScale(testValue) > ((Number) value).intValue())
                throw new Exception("scale " + value) ;
        }
    }

    static class Encoding extends ValueHolder {

        Encoding(String value,boolean isFixed) {

            super(ENCODING,value,isFixed,ValueType.STRING) ;
        }
    }

    protected short type ;
    /**
     * The value can change after construction: Pattern.appendValue replaces it, Enumeration adds
     * to it, and the Precision constructor sets it.
     */
    protected Object value ;
    protected boolean isFixed ;
    protected ValueType valueType ;
}
