package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.BindingContext;

/**
 * Holds the data that is used while an evaluation is proceeding.
 *
 */
public class InvocationContext {

    /**
     * The binding context is passed in by the caller of XPath to supply
     * things like the namespace table and the function implementations.
     */
    public BindingContext bindingContext;

    public BindingContext getBindingContext() { return bindingContext; }

}
