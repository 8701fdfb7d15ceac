package com.fentelor.xpath;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class XPath {
    /**
     * Construct an XPath object that points to the document root of a doc
     */
    public static final XPath DOCUMENT_ROOT = new XPath("/");

    /**
     * Construct an XPath that points to the DocumentElement of a doc
     */
    public static final XPath DOCUMENT_ELEMENT = new XPath("/*");

    /**
     * The standard XPointer prefix
     */
    private static final String XPOINTER_PREFIX = "#xpointer(";
    /**
     * The standard XPointer suffix
     */
    private static final char XPOINTER_SUFFIX = ')';

    /** The default callback implementation */
    private static IDDiscriminator defaultIDDiscriminator = new SimpleIDDiscriminator();

    /** The namespace mappings, prefix to namespace URI */
    private Map map;
    /** The xpath expression */
    private String exprString;
    /** The callback implementation (default) */
    private IDDiscriminator idDiscriminator = defaultIDDiscriminator;

    /**
     * Construct an XPath object.
     *
     * @param expr the xpath string
     */
    public XPath(String expr) {
        map = new HashMap();
        setXPath(expr);
    }

    /**
     * Construct an XPath object.
     *
     * @param expr the xpath string
     * @param namespaces any namespae declarations, expressed as pairs, for example {"dsig", "some uri", "foo", "bar"}
     */
    public XPath(String expr, String[] namespaces) {
        map = new HashMap();
        setXPath(expr);
        addNamespace(namespaces);
    }

    /**
     * Special semantics: The supplied map collects any parsed namespaces, or
     * provides them to the path. The actual map is saved in the xpath. If you
     * do not want the namespaces in this XPath object to be modified, pass in a
     * copy of your map, so that the xpath gets its own copy.
     *
     * @param expr the xpath string
     * @param namespaces a Map <{prefix, namespaceURI}>
     */
    public XPath(String expr, Map namespaces) {
        if (namespaces == null) {
            namespaces = new HashMap();
        }
        setXPath(expr);
        map = namespaces;
    }

    private void addNamespace(String[] namespaces) {
        for (int i = 0; i < namespaces.length; i += 2) {
            addNamespace(namespaces[i], namespaces[i+1]);
        }
    }

    public void setXPath(String expr) {
        exprString = expr;
    }

    /**
     * Construct a simple XPath that matches the id value given
     */
    public static XPath fromID(String idValue) {
        XPath xpath = new XPath((String)null);
        xpath.setIdXPath(idValue);
        return xpath;
    }
    
    /**
     * Determine whether or not this is an id-type XPath, and if so, return
     * the ID value. This is a simple brute-force method
     */
    public String toID() {
        // we have to place restrictions on the matching string, to prevent invalid XPointer's
        if (exprString == null) {
            return null;
        }
        int len = exprString.length();
        if (len > 6 && exprString.startsWith("id(") && exprString.charAt(len - 1) == ')') {
            char q = exprString.charAt(3);
            if ((q == '"' || q == '\'') && q == exprString.charAt(len - 2)) {
                return exprString.substring(4, len - 2);
            }
        }
        return null;
    }

    public void setIdXPath(String idValue) {
        exprString = new StringBuffer().append("id('").append(idValue).append("')").toString();
    }

    /**
     * Construct an XPath that follows an XPointer specifier
     * This is a simple brute-force method. No translation of %xx sequences is done.
     * Assumes any namespace mappings are self-contained within the xpath
     */
    public static XPath fromXPointer(String xpointer) {
        return fromXPointer(xpointer, null);
    }
    
    /**
     * This is a simple brute-force method. No translation of %xx sequences is done.
     * @param xpointer the xpointer string
     * @param namespaces a Map <{prefix, namespaceURI}>
     */
    public static XPath fromXPointer(String xpointer, Map namespaces) {
        // we have to place restrictions on the matching string, to prevent invalid XPointer's
        if (xpointer.startsWith(XPOINTER_PREFIX) &&
            xpointer.length() > XPOINTER_PREFIX.length() + 1 && // there is an xpath
            xpointer.charAt(xpointer.length() - 1) == XPOINTER_SUFFIX
            ) {
            return new XPath(xpointer.substring(XPOINTER_PREFIX.length(), xpointer.length() - 1), namespaces);
        } else {
            XPath xpath = new XPath((String)null);
            if (xpointer.length() > 1) {
                xpath.setIdXPath(xpointer.substring(1));
            }
            return xpath;
        }
    }
    public String toXPointer() {
        if (exprString == null) {
            return null;
        }
        String idValue = toID();
        if (idValue != null) {
            return new StringBuffer().append("#").append(idValue).toString();
        }
        return new StringBuffer().append(XPOINTER_PREFIX).append(exprString).append(XPOINTER_SUFFIX).toString();
    }
    
    public String getXPath() {
        return exprString;
    }
    public void addNamespace(String prefix, String uri) {
        map.put(prefix, uri);
    }
    public String[] getNamespaces() {
        Iterator entries = map.entrySet().iterator();
        String[] pairs = new String[map.size() * 2];
        int i = 0;
        while (entries.hasNext()) {
            Map.Entry e = (Map.Entry)entries.next();
            String prefix = (String)e.getKey();
            String uri = (String)e.getValue();
            pairs[i] = prefix;
            pairs[i + 1] = uri;
            i += 2;
        }
        return pairs;
    }
    public Map getNamespaceMap() {
        return map;
    }
    public static IDDiscriminator getDefaultIDDiscriminator() {
        return defaultIDDiscriminator;
    }
    public static void setDefaultIDDiscriminator(IDDiscriminator idDiscriminator) {
        if (idDiscriminator == null) {
            throw new IllegalArgumentException("idDiscriminator is null");
        }
        XPath.defaultIDDiscriminator = idDiscriminator;
    }
    public IDDiscriminator getIDDiscriminator() {
        return idDiscriminator;
    }
    public void setIDDiscriminator(IDDiscriminator idDiscriminator) {
        if (idDiscriminator == null) {
            throw new IllegalArgumentException("idDiscriminator is null");
        }
        this.idDiscriminator = idDiscriminator;
    }
    public String toString() { 
        return exprString;
    }
}
