/*
 * Represents a call to a named function. Arguments are added in order, and then evaluate resolves
 * the prefix to a namespace URI through the context's binding context, looks up the function by
 * URI and local name, evaluates each argument expression in the same context, and passes the list
 * of values to the function. The lookup is repeated on every evaluation, so the binding context in
 * use at that moment decides which function runs.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.BindingContext;
import com.prinenex.xpath.Context;
import com.prinenex.xpath.Function;
import com.prinenex.xpath.util.QualifiedName;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A function call evaluator takes a set of arguments, computes them and then
 * invokes the function with them.
 *
 */
public class FunctionCallExprEvaluator extends ExprEvaluator {

    private QualifiedName functionName;
    private ArrayList argumentExprs;

    public FunctionCallExprEvaluator(QualifiedName functionName) {
        this.functionName = functionName;
        argumentExprs = new ArrayList();
    }

    public void addArgument(ExprEvaluator arg) {
        argumentExprs.add(arg);
    }

    public Object evaluate(Context context) {
        BindingContext bc = context.getBindingContext();
        Function func = bc.getFunction(bc.getNamespaceURI(functionName.getPrefix()),functionName.getLocalName());

        // An unknown function is reported only when the call is evaluated, not when it is built.
        if (func == null) {
            throw new IllegalArgumentException("function not defined: " + functionName.getPrefix() + ':' + functionName.getLocalName());
        }
        ArrayList args = new ArrayList(argumentExprs.size());
        Iterator it = argumentExprs.iterator();
        while (it.hasNext()) {
            ExprEvaluator ev = (ExprEvaluator) it.next();
            // Every argument is evaluated left to right, in the order addArgument received it,
            // before the function itself runs.
            args.add(ev.evaluate(context));
        }

        return func.evaluate(context, args);
    }

    public int getPrecedence() {
        // this should be the highest precedence.
        return Integer.MAX_VALUE;
    }

    public boolean isConstant() {
        // Reported as non-constant whatever its arguments are, because the function is handed the
        // context and may depend on it.
        return false;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(functionName.toString());
        sb.append("(");
        Iterator i = argumentExprs.iterator();
        // The first argument goes in without a separator, so two arguments print as f(a, b) and
        // none as f().
        if (i.hasNext()) {
            sb.append(i.next().toString());
        }
        while (i.hasNext()) {
            sb.append(", ");
            sb.append(i.next().toString());
        }
        sb.append(")");
        return sb.toString();
    }

}
