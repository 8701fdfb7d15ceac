package com.prinenex.xpath;

import com.prinenex.xpath.evaluator.ExprEvaluator;
import com.prinenex.xpath.parser.XPathParser;

import java.io.StringReader;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class XPathFactoryImpl
implements XPathFactory {
    Map expressionCache =
        Collections.synchronizedMap( new WeakHashMap());
    BindingContext defbc = new DefaultBindingContextImpl();

    Expression parseExpression(String expression)
    throws XPathException {
        try {
            StringReader sr = 
                new StringReader(expression + " ");
            XPathParser parser = new XPathParser(sr);
            ExprEvaluator ev = parser.ExprInput();
            return new ExpressionImpl(ev);
        } catch ( Exception ex) {
            throw new XPathException( ex);
        }
    }

    /**
     * Parse an XPath expression for evaluation, using a cache of
     * previously parsed expressions.
     *
     * @param expression  the XPath expression to parse
     * @return the parsed expression
     * @throws XPathException  if the expression cannot be parsed
     */
    public Expression getExpression( String expression)
    throws XPathException {
        Expression exp = (Expression)expressionCache.get(expression);
        if (exp == null) {
            exp = parseExpression(expression);
            expressionCache.put(expression, exp);
        }
        return exp;
    }

    public BindingContext getDefaultBindingContext() {
        return defbc;
    }
}
