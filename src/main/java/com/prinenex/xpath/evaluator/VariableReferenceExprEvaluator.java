package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.BindingContext;
import com.prinenex.xpath.Context;
import com.prinenex.xpath.util.QualifiedName;

/**
 * An evaluator for variable references.
 */
public class VariableReferenceExprEvaluator extends ExprEvaluator {

    // The name of the variable
    private QualifiedName variableName;

    /**
     * Constructs an instance.
     */
    public VariableReferenceExprEvaluator(QualifiedName variableName) {
        this.variableName = variableName;
    }

    /**
     * Evaluates the specified context and returns the result.
     *
     * @param context The context to evaluate with.
     * @return The result of the expression evaluation.
     */
    public Object evaluate(Context context) {
        BindingContext bc = context.getBindingContext();
        return bc.getVariable(bc.getNamespaceURI(variableName.getPrefix()), variableName.getLocalName());
    }

    /**
     * Returns the precedence of this ExprEvaluator.
     *
     * @return The precedence of this ExprEvaluator.
     */
    public int getPrecedence() {
        return Integer.MAX_VALUE;
    }

    /**
     * Returns whether this expression can be evaluated in a constant
     * expression.
     *
     * @return true if this expression can be evaluated in a constant
     *    expression, otherwise false.
     */
    public boolean isConstant() {
        return false;
    }

    /**
     * Returns a string representation of this instance.
     */
    public String toString() {
        return new StringBuffer().append("$").append(variableName).toString();
    }

}
