/*
 * Implements the XPath core function library as public static methods whose names start with f_,
 * and exposes them by XPath name through Function objects. A static initializer maps each f_ name
 * to a FunctionImpl keyed by the hyphenated XPath name, and getFunction looks them up there. When
 * called, FunctionImpl picks an overload by reflection: first a (Context, List) form, then an
 * exact match on the runtime argument types, then an overload with the right parameter count after
 * converting arguments through Coerce. The helpers near the top compute names and namespace URIs
 * for the node-set functions.
 */
package com.prinenex.xpath;

import com.prinenex.xpath.util.Coerce;
import com.prinenex.xpath.util.NodeSet;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class StandardLibrary {

/**
 * Instantiation always throws, so the class is used only through its static members.
 */
StandardLibrary() {
    throw new Error();
    }

/**
 * Maps each XPath function name to its FunctionImpl; it is filled by the static initializer and
 * read by getFunction.
 */
static Map             functions = null;

static {
    // getMethods returns the public methods, including those inherited from Object, so only the f_
    // prefix below separates library functions from everything else.
    Method[] methods = StandardLibrary.class.getMethods();
    functions = new HashMap(methods.length);
    for (int i = 0; i < methods.length; ++i) {
        String name = methods[i].getName();
        if (name.startsWith("f_")) {
            // Strip the prefix and turn underscores into hyphens, e.g. f_substring_before becomes
            // substring-before.
            name = name.substring(2).replace('_', '-');
            // Overloads such as the two f_name methods produce the same key; only the first gets
            // an entry, which is enough because FunctionImpl keeps the Java method name and
            // resolves the overload on each call.
            if (functions.get(name) == null) {
                functions.put(name, new FunctionImpl(name, methods[i].getName()));
                }
            }
        }
    }

/*
 * Utility functions
 */

static Node parent(Node n) {
        // A DOM attribute has no parent node, so walking up from an attribute goes through its
        // owner element instead.
        if (n.getNodeType() == Node.ATTRIBUTE_NODE) {
            return ( (Attr) n).getOwnerElement();
        }
        else {
            return n.getParentNode();
        }
    }

static String getLocalName(String name) {
    // Splits at the last colon, e.g. "a:b" gives "b"; a name without a colon is returned whole.
    int colonPos = name.lastIndexOf(':');
    if (colonPos == -1) {
        return name;
        }
    else {
        return name.substring(colonPos + 1, name.length());
        }
    }

static String getLocalName(Node n) {
    switch(n.getNodeType()) {
        case Node.ELEMENT_NODE:
        case Node.ATTRIBUTE_NODE:
            // DOM localName is null for nodes created with namespace-unaware methods, hence the
            // fallback to splitting the qualified name.
            String name = n.getLocalName();
            if (name != null) {
                return name;
                }
            else {
                return getLocalName(n.getNodeName());
                }
        // Other node types have no local name here; the callers turn the null into an empty
        // string.
        default:
            return null;
        }
    }

private static String orEmpty(String s) {
    return s == null ? "" : s;
    }

static String getPrefix(String name) {
    // e.g. "a:b" gives "a"; no colon means no prefix, reported as null.
    int colonPos = name.lastIndexOf(':');
    if (colonPos == -1) {
        return null;
        }
    else {
        return name.substring(0, colonPos);
        }
    }

static String getPrefix(Node n) {
    switch (n.getNodeType()) {
        case Node.ELEMENT_NODE:
        case Node.ATTRIBUTE_NODE:
            return getPrefix(n.getNodeName());
        default:
            return null;
        }
    }

/**
 * Walks from n up through its ancestors and returns the value of the first matching declaration:
 * xmlns for a null prefix, xmlns:prefix otherwise. Returns null if no element on the way declares
 * it.
 */
static String resolvePrefix(String prefix, Node n) {
    Attr a;
    while (n != null) {
        if (n.getNodeType() == Node.ELEMENT_NODE) {
            Element e = (Element) n;
            if (prefix == null) {
                a = e.getAttributeNode("xmlns");
                }
            else {
                a = e.getAttributeNode("xmlns:" + prefix);
                }
            if (a != null) {
                // The nearest declaration wins, so an inner redeclaration shadows an outer one.
                return a.getValue();
                }
            }
        n = parent(n);
        }
    return null;
    }

static String getNamespaceURI(Node n) {
    switch(n.getNodeType()) {
        case Node.ELEMENT_NODE:
        case Node.ATTRIBUTE_NODE:
            // Under the XML Namespaces rules an unprefixed attribute has no namespace, so the
            // default namespace is not applied to it; an unprefixed element does resolve through
            // xmlns.
            if (getPrefix(n) == null && n.getNodeType() == Node.ATTRIBUTE_NODE) {
                return null;
                }
            else {
                return resolvePrefix(getPrefix(n), n);
                }
        default:
            return null;
        }
    }

/*
 * Functions to find functions
 */

public static Function getFunction(String name) {
    // Takes the hyphenated XPath name, e.g. "local-name"; an unknown name yields null.
    return (Function) functions.get(name);
    }

/*
 * Node-set functions
 */

public static int f_last(Context context) {
    // last() and position() return the size and position the caller put into the Context.
    return context.getSize();
    }

public static int f_position(Context context) {
    return context.getPosition();
    }

public static int f_count(Context context, NodeSet ns) {
    return ns.size();
    }

/**
 * Takes the List form so that FunctionImpl dispatches it directly and it can handle both zero and
 * one argument.
 */
public static String f_local_name(Context context, List args) {
    switch (args.size()) {
        case 0:
            // With no argument the context node is used; a null local name becomes the empty
            // string.
            return orEmpty(getLocalName(context.getNode()));
        case 1:
            try {
                // Only the first node of the node-set is examined; a NoSuchElementException from
                // first() is answered with the empty string.
                Node        n = (Node) ((NodeSet) args.get(0)).first();
                return orEmpty(getLocalName(n));
                }
            catch (NoSuchElementException ex) {
                return "";
                }

        default:
            throw new IllegalArgumentException("too many arguments");
        }
    }

public static String f_namespace_uri(Context context, List args) {
    switch (args.size()) {
        case 0:
            // Same pattern as f_local_name, but returns the namespace URI found through the xmlns
            // declarations in the document.
            return orEmpty(getNamespaceURI(context.getNode()));
        case 1:
            try {
                Node        n = (Node) ((NodeSet) args.get(0)).first();
                return orEmpty(getNamespaceURI(n));
                }
            catch (NoSuchElementException ex) {
                return "";
                }

        default:
            throw new IllegalArgumentException("too many arguments");
        }
    }

public static String f_name(Context context) {
    // getNodeName gives the qualified name as written, prefix included, e.g. "a:b".
    return context.getNode().getNodeName();
    }

public static String f_name(Context context, NodeSet ns) {
    try {
        Node        n = (Node) ns.first();
        return n.getNodeName();
        }
    catch (NoSuchElementException ex) {
        return "";
        }
    }

/*
 * String functions
 */

public static Object  f_string(Context context, List args) {
    Object      arg;

    // With no argument the context node is wrapped in a one-node NodeSet, so Coerce converts it
    // the same way as a node-set argument.
    if (args.size() == 0) {
        NodeSet ns = new NodeSet();
        ns.add(context.getNode());
        arg = ns;
        }
    else if (args.size() == 1) {
        arg = args.get(0);
        }
    else {
        throw new IllegalArgumentException("Too many arguments to function string");
        }

    return Coerce.toString(arg);
    }

public static Object f_concat(Context context, List args) {
    // concat needs at least two arguments; each one is converted by Coerce.toString and appended
    // in order.
    if (args.size() < 2) {
        throw new IllegalArgumentException("Not enough arguments to function concat");
        }
    StringBuffer    sb = new StringBuffer();
    Iterator        it = args.iterator();
    while (it.hasNext()) {
        sb.append(Coerce.toString(it.next()));
        }
    return sb.toString();
    }

public static boolean f_starts_with(Context context, String s1, String s2) {
    // An empty s2 always matches, because startsWith("") and indexOf("") both succeed.
    return s1.startsWith(s2);
    }

public static boolean f_contains(Context context, String s1, String s2) {
    return (s1.indexOf(s2) != -1);
    }

public static String f_substring_before(Context context, String s1, String s2) {
    // e.g. substring-before("1999/04/01", "/"): indexOf gives 4, so the result is "1999"; no match
    // gives the empty string.
    int i = s1.indexOf(s2);
    if (i == -1) {
        return "";
        }
    else {
        return s1.substring(0, i);
        }
    }

public static String f_substring_after(Context context, String s1, String s2) {
    int i = s1.indexOf(s2);
    if (i == -1) {
        return "";
        }
    else {
        // Skip past the match itself: for "1999/04/01" and "/", i is 4 and the result starts at 5,
        // giving "04/01".
        return s1.substring(i + s2.length());
        }
    }

public static String   f_substring(Context context, List args) {
    // Only two or three arguments are accepted; they are converted here rather than by the
    // dispatcher because this is the List form.
    if (args.size() < 2 || args.size() > 3) {
        throw new IllegalArgumentException("Bad number of arguments to function substring");
        }
    String      s1 = Coerce.toString(args.get(0));
    // XPath positions start at 1, so the start is rounded and then shifted to a 0-based index. It
    // is kept unclamped in n2 so that the end can be computed from it.
    double      n2 = Math.round(Coerce.toNumber(args.get(1)).doubleValue()) - 1L;
    int         beginIndex = (int) n2;
    // Clamp the start into 0..length so that substring never throws on it.
    if (beginIndex < 0) {
        beginIndex = 0;
        }
    if (beginIndex > s1.length()) {
        beginIndex = s1.length();
        }
    int         endIndex;
    if (args.size() == 2) {
        return s1.substring(beginIndex);
        }
    else {
        // Trace substring("12345", 2, 3): n2 = 1, n3 = 3, end = 4, result "234". For
        // substring("12345", 0, 3): n2 = -1, begin clamps to 0, end = 2, result "12", because the
        // end is built from the unclamped n2.
        double  n3 = Math.round(Coerce.toNumber(args.get(2)).doubleValue());
        endIndex   = (int) (n2 + n3);
        // The end is clamped into begin..length, so a negative or oversized length gives an empty
        // or truncated result.
        if (endIndex < beginIndex) {
            endIndex = beginIndex;
            }
        if (endIndex > s1.length()) {
            endIndex = s1.length();
            }
        return s1.substring(beginIndex, endIndex);
        }
    }

public static int f_string_length(Context context) {
    // Without an argument, the string value of the context node is measured through the
    // one-argument overload.
    String      s1 = Coerce.stringValueOfNode(context.getNode());
    return f_string_length(context, s1);
    }

public static int f_string_length(Context context, String s) {
    return s.length();
    }

public static String f_normalize_space(Context context) {
    String      s1 = Coerce.stringValueOfNode(context.getNode());
    return f_normalize_space(context, s1);
    }

public static String f_normalize_space(Context context, String s) {
    StringBuffer        sb = new StringBuffer(s.length());
    // Starting as though a space had just been written drops leading whitespace; after that each
    // run of tab, newline, carriage return or space collapses to one space.
    boolean             gotSpace = true;
    for (int i = 0; i < s.length(); ++i) {
        char        ch = s.charAt(i);
        switch (ch) {
            case 0x9:
            case 0xA:
            case 0xD:
            case 0x20:
                if (!gotSpace) {
                    sb.append(' ');
                    gotSpace = true;
                    }
                break;
            default:
                gotSpace = false;
                sb.append(ch);
                break;
            }
        }
    // A trailing run leaves one space at the end, which is removed here. Trace "  a \n b  ": the
    // leading blanks are skipped, "a b " is built, and the last space is cut to give "a b".
    // All-whitespace input leaves the buffer empty.
    if (gotSpace && sb.length() > 0) {
        sb.setLength(sb.length() - 1);
        }
    return sb.toString();
    }

public static String f_translate(Context context, String s1, String s2, String s3) {
    StringBuffer        sb = new StringBuffer(s1.length());
    for (int i = 0; i < s1.length(); ++i) {
        char        ch = s1.charAt(i);
        // indexOf finds the first occurrence, so if a character appears twice in s2 only its first
        // position counts.
        int         x  = s2.indexOf(ch);
        if (x < 0) {
            sb.append(ch);
            }
        else if (x < s3.length()) {
            sb.append(s3.charAt(x));
            }
        }
    return sb.toString();
    }

/*
 * Boolean functions
 */

public static Object f_boolean(Context context, List args) {
    // Only the first argument is converted; this List form skips the dispatcher's type matching.
    return Coerce.toBoolean(args.get(0));
    }

public static boolean f_true(Context context) {
    return true;
    }

public static boolean f_false(Context context) {
    return false;
    }

/**
 * When the argument is not a Boolean, the dispatcher passes it through Coerce.toBoolean before
 * this is called.
 */
public static boolean f_not(Context context, boolean arg) {
    return ! arg;
    }

public static boolean f_lang(Context context, String s) {
    String      lang = "";
    Node        n = context.getNode();
    // Walks from the context node to the nearest element with a non-empty xml:lang; if none is
    // found, lang ends up empty.
    while (n != null) {
        if (n.getNodeType() == Node.ELEMENT_NODE) {
            Element     e = (Element) n;
            // The lang attribute in the XML namespace is xml:lang; getAttributeNS returns an empty
            // string when it is absent.
            lang = e.getAttributeNS("http://www.w3.org/XML/1998/namespace", "lang");
            if (!"".equals(lang)) {
                break;
                }
            }
        n = parent(n);
        }
    // The match is exact, ignoring case, or s followed by a hyphen: lang "en-US" with s "en"
    // compares "en-" to "en-" and returns true, while "english" fails because "eng" is not "en-".
    if (lang.equalsIgnoreCase(s)) {
        return true;
        }
    else if (lang.length() > s.length() && lang.substring(0, s.length() + 1).equalsIgnoreCase(s + "-")) {
        return true;
        }
    else {
        return false;
        }
    }

/*
 * Number functions
 */

public static Object f_number(Context context, List args) {
    Object      arg;

    // Same argument handling as f_string, but converting with Coerce.toNumber.
    if (args.size() == 0) {
        NodeSet ns = new NodeSet();
        ns.add(context.getNode());
        arg = ns;
        }
    else if (args.size() == 1) {
        arg = args.get(0);
        }
    else {
        throw new IllegalArgumentException("Too many arguments to function number");
        }

    return Coerce.toNumber(arg);
    }

public static double f_sum(Context context, NodeSet ns) {
    Iterator        it = ns.iterator();
    double          s  = 0;
    while (it.hasNext()) {
        Node        n = (Node) it.next();
        // Each node's string value is converted to a number and added; an empty set sums to 0.
        s += Coerce.toNumber(Coerce.stringValueOfNode(n)).doubleValue();
        }
    return s;
    }

public static double f_floor(Context context, double arg) {
    return Math.floor(arg);
    }

public static double f_ceiling(Context context, double arg) {
    return Math.ceil(arg);
    }

public static double f_round(Context context, double arg) {
    // Math.round rounds halves toward positive infinity, so 2.5 gives 3 and -2.5 gives -2; the
    // long result is widened back to double.
    return Math.round(arg);
    }


/*
 * Reflective dispatch from function names to the f_ methods above.
 */

static class FunctionImpl implements Function {

/**
 * Parameter types of the List form, which evaluate looks up first.
 */
final static Class[] generalArgTypes = {
    Context.class,
    List.class,
    };

String          funcName;
String          methodName;
/**
 * Caches the List-form Method once it is found. It stays null while the lookup fails, so that
 * lookup is repeated on every call.
 */
java.lang.reflect.Method         varMethod;

/**
 * Holds the XPath name for error messages and the Java method name used for every reflective
 * lookup.
 */
FunctionImpl(String funcName, String methodName) {
    this.funcName = funcName;
    this.methodName = methodName;
    varMethod = null;
    }

/**
 * Tries three ways in order and returns from the first that finds a method: the (Context, List)
 * form, an exact match on the runtime argument types, and then the first method with this name and
 * the right parameter count, with the arguments converted to its declared types.
 */
public Object evaluate(Context context, List args) {

    java.lang.reflect.Method method = null;

    try {
        // First try to locate varargs method
        // If varargs method does not exist, then returns null

        try {
            if (varMethod == null) {
                method = (varMethod = StandardLibrary.class.
                    getMethod(methodName, generalArgTypes));
            }
            else {
                method = varMethod;
            }
        }
        catch (Exception ex) {
                // getMethod throws NoSuchMethodException when there is no List form; that only
                // means falling through to the next stage.
                method = null;
            }

        // If varargs method is found, then try to invoke it

        if (method != null) {

            try {
                // The method is static, so the receiver is null; the arguments go in as one List.
                return method.invoke(null, new Object[] { context, args });
                }
            catch (java.lang.reflect.InvocationTargetException ex) {
                // Rethrow the f_ method's own exception, such as the IllegalArgumentException from
                // f_concat, instead of the reflection wrapper.
                throw (RuntimeException) ex.getTargetException();
                }
            }

        // If not, then collect argument types and values and
        // try to find method of StandardLibrary that exactly matches
        // them.

        Class [] argtypes = new Class[args.size() + 1];
        // Slot 0 always holds the Context; each argument then gets the parameter type an exact
        // overload would declare.
        Object []   argv  = new Object[args.size() + 1];
        argtypes[0] = Context.class;
        argv[0]     = context;
        // An argument that is none of String, Number, Boolean or NodeSet leaves both of its slots
        // null.
        for (int i = 0; i < args.size(); ++i) {
            Object      arg = args.get(i);
            if (arg instanceof String) {
                argtypes[i+1] = String.class;
                argv[i+1]     = arg;
                }
            else if (arg instanceof Number) {
                // Any Number maps to a double parameter, and values that are not Double are turned
                // into Double.
                argtypes[i+1] = double.class;
                if (arg instanceof Double) {
                    argv[i+1]     = arg;
                    }
                else {
                    argv[i+1]     = new Double(((Number) arg).doubleValue());
                    }
                }
            else if (arg instanceof Boolean) {
                argtypes[i+1] = boolean.class;
                argv[i+1]     = arg;
                }
            else if (arg instanceof NodeSet) {
                argtypes[i+1] = NodeSet.class;
                argv[i+1] = arg;
                }
            }
        // e.g. starts-with("abc", "a") yields the types Context, String, String and finds
        // f_starts_with directly.
        try {
            method = StandardLibrary.class.
                getMethod(methodName, argtypes);
            }
        catch (Exception ex) {
                method = null;
            }
        if (method != null) {

            try {
                return method.invoke(null, argv);
                }
            catch (java.lang.reflect.InvocationTargetException ex) {
                throw (RuntimeException) ex.getTargetException();
                }
            }

        // If we didnt find a match, go through all methods of StandardLibrary
        // until we find one with the correct number of parameters. Then use
        // toString, toBoolean, toNumber to force the arguments to be of the right
        // types

        java.lang.reflect.Method[] methods = StandardLibrary.class.
            getMethods();
        argtypes = null;
        // Take the first method with this name and one more parameter than there are arguments.
        // Each XPath name here has at most one overload per parameter count, so the order in which
        // getMethods lists them does not matter.
        for (int i = 0; i < methods.length; ++i) {
            if (methods[i].getName().equals(methodName)) {
                argtypes = methods[i].getParameterTypes();
                if (argtypes.length == argv.length) {
                    method = methods[i];
                    break;
                    }
                }
            }
        if (method != null) {
            // Convert each argument after the Context to the declared String, double or boolean
            // type; NodeSet and other parameters get the value unchanged. E.g. string-length(5)
            // has no (Context, double) overload, so f_string_length(Context, String) is found here
            // and the number goes through Coerce.toString.
            for (int i = 1; i < argtypes.length; ++i) {
                if (argtypes[i] == String.class) {
                    argv[i] = Coerce.toString(argv[i]);
                    }
                else if (argtypes[i] == double.class) {
                    argv[i] = new Double(Coerce.toNumber(argv[i]).doubleValue());
                    }
                else if (argtypes[i] == boolean.class) {
                    argv[i] = Coerce.toBoolean(argv[i]);
                    }
                }

            try {
                return method.invoke(null, argv);
                }
            catch (java.lang.reflect.InvocationTargetException ex) {
                throw (RuntimeException) ex.getTargetException();
                }
            }

        // If all else fails we dont understand the arguments

        throw new IllegalArgumentException("Incorrect argument list for function " + funcName);
        }
    catch (IllegalAccessException ex) {
        // Reflection access failures from any stage end up here and are rethrown as unchecked
        // exceptions.
        throw new RuntimeException("huh?: " + ex.toString());
        }
    }
}
}
