package com.prinenex.xpath;

/**
 * Defines API for creating and accessing XPath expressions
 */
public interface XPathFactory {
    /**
     * Parse an XPath expression for evaluation.
     *
     * @param expression  the XPath expression to parse
     * @return the parsed expression
     * @throws XPathException  if the expression cannot be parsed
     */
    public Expression getExpression( String expression)
    throws XPathException;

    public BindingContext getDefaultBindingContext();
}
