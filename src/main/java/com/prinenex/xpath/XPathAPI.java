package com.prinenex.xpath;

import com.prinenex.xpath.util.Coerce;
import com.prinenex.xpath.util.NodeSet;
import com.fentelor.xpath.XPath;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Define a uniform API for using XPath.
 */
public class XPathAPI {

    public static final String PROP_FACTORY =
        "com.prinenex.xpath.XPathFactory";

    public static final String PROP_FACTORY_DEFAULT =
        "com.prinenex.xpath.XPathFactoryImpl";

// static state ===============================================================

    private static volatile XPathFactory defaultFactory = null;
    private static volatile BindingContext defaultBC = null;

    private XPathAPI() {
	throw new Error();
    }

// class methods ==============================================================

    /**
     * Get the top-level <code>XPathFactory</code> that is used internally.
     *
     * @return the current <code>XPathFactory</code>
     */
    public static XPathFactory getFactory() {
	if (defaultFactory == null) {
	    synchronized((xPathFactoryClass==null)?
			 xPathFactoryClass = 
			   loadClass("com.prinenex.xpath.XPathFactory"):
			 xPathFactoryClass) {
		if (defaultFactory == null) {
	    	    XPathFactory factory = 
			(XPathFactory)AccessController.doPrivileged(
			   new FactoryGetter());
		    defaultBC = factory.getDefaultBindingContext();
		    defaultFactory = factory;
		}
	    }
	}
	return defaultFactory;
    }
    /**
     * Evaluates an XPath expression to an Object.
     *
     * @param expr the XPath expression
     * @param context the context node of the evaluation
     * @param scope the element whose in-scope namespaces are used, or null
     * @return the evaluated expression result
     * @exception XPathException if the expression is not valid
     */
    public static Object evaluate(String expr,
				  Node context, 
				  Element scope) {
        getFactory();
	BindingContext bc = defaultBC;
	if (scope != null)
	    bc = new InScopeNamespacesBindingContext(bc, scope);
	return defaultFactory.getExpression(expr)
			   .bind(bc)
			   .evaluate(context, 1, 1);
    }

    /**
     * Evaluates an XPath expression to a String.
     *
     * @param expr the XPath expression
     * @param context the context node of the evaluation
     * @param scope the element whose in-scope namespaces are used, or null
     * @return the evaluated expression result
     * @exception XPathException if the expression is not valid
     */
    public static String evaluateToString(String expr,
				  Node context, 
				  Element scope) {
	return Coerce.toString(evaluate(expr, context, scope));
    }

    /**
     * Evaluates an XPath expression to a double.
     *
     * @param expr the XPath expression
     * @param context the context node of the evaluation
     * @param scope the element whose in-scope namespaces are used, or null
     * @return the evaluated expression result
     * @exception XPathException if the expression is not valid
     */
    public static double evaluateToDouble(String expr,
				  Node context, 
				  Element scope) {
	return Coerce.toNumber(evaluate(expr, context, scope)).doubleValue();
    }

    /**
     * Evaluates an XPath expression to a boolean.
     *
     * @param expr the XPath expression
     * @param context the context node of the evaluation
     * @param scope the element whose in-scope namespaces are used, or null
     * @return the evaluated expression result
     * @exception XPathException if the expression is not valid
     */
    public static boolean evaluateToBoolean(String expr,
				  Node context, 
				  Element scope) {
	return Coerce.toBoolean(evaluate(expr, context, scope));
    }

    /**
     * Evaluates an XPath expression to its first node.
     *
     * @param expr the XPath expression
     * @param context the context node of the evaluation
     * @param scope the element whose in-scope namespaces are used, or null
     * @return the first node of the result, or null if it is empty
     * @exception XPathException if the expression is not valid
     */
    public static Node evaluateToNode(String expr,
				  Node context, 
				  Element scope) {
	NodeSet ns = (NodeSet)evaluate(expr, context, scope);
	if (ns.size() == 0) {
	    return null;
	} else {
	    return (Node)ns.first();
	}
    }

    /**
     * Evaluates an XPath expression to an Object.
     *
     * @param xpath the XPath expression with its namespace bindings
     * @param context the context node of the evaluation
     * @return the evaluated expression result
     * @exception XPathException if the expression is not valid
     */
    public static Object evaluate(XPath xpath,
				  Node context) {
	getFactory();
	BindingContext bc = new XPathBindingContext(xpath);
	return defaultFactory.getExpression(xpath.getXPath())
			   .bind(bc)
			   .evaluate(context, 1, 1);
	}

    /**
     * Evaluates an XPath expression to a String.
     *
     * @param xpath the XPath expression with its namespace bindings
     * @param context the context node of the evaluation
     * @return the evaluated expression result
     * @exception XPathException if the expression is not valid
     */
    public static String evaluateToString(XPath xpath,
				  Node context) {
	return Coerce.toString(evaluate(xpath, context));
    }

    /**
     * Evaluates an XPath expression to a double.
     *
     * @param xpath the XPath expression with its namespace bindings
     * @param context the context node of the evaluation
     * @return the evaluated expression result
     * @exception XPathException if the expression is not valid
     */
    public static double evaluateToDouble(XPath xpath,
				  Node context) {
	return Coerce.toNumber(evaluate(xpath, context)).doubleValue();
    }

    /**
     * Evaluates an XPath expression to a boolean.
     *
     * @param xpath the XPath expression with its namespace bindings
     * @param context the context node of the evaluation
     * @return the evaluated expression result
     * @exception XPathException if the expression is not valid
     */
    public static boolean evaluateToBoolean(XPath xpath,
				  Node context) {
	return Coerce.toBoolean(evaluate(xpath, context));
    }

    /**
     * Evaluates an XPath expression to its first node.
     *
     * @param xpath the XPath expression with its namespace bindings
     * @param context the context node of the evaluation
     * @return the first node of the result, or null if it is empty
     * @exception XPathException if the expression is not valid
     */
    public static Node evaluateToNode(XPath xpath,
				  Node context) {
	NodeSet ns = (NodeSet)evaluate(xpath, context);
	if (ns.size() == 0) {
	    return null;
	} else {
	    return (Node)ns.first();
	}
    }

    static Class xPathFactoryClass;
    static Class loadClass(String className) {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }

    // inner classes
    private static class FactoryGetter implements PrivilegedAction {
	public Object run() {
            try {
		return (XPathFactory)Class.forName(System.getProperty(
				       PROP_FACTORY, 
				       PROP_FACTORY_DEFAULT)).newInstance();
	    } catch (Exception ex) {
		ex.printStackTrace(System.err);
		return new XPathFactoryImpl();
	    }
	}
    }
}
