/*
 * Adapts a ValidationListener to SchemaErrorListener, forwarding only rules starting with cvc- and
 * passing the first substitution value as the node when it is one, otherwise null.
 */
package com.prinenex.xml.schema.validator;

import com.prinenex.xml.schema.SchemaErrorListener;
import com.prinenex.xml.schema.SchemaException;

import org.w3c.dom.Node;

class ValidationListenerAdapter implements SchemaErrorListener
{
	ValidationListener vl;

	ValidationListenerAdapter(ValidationListener vl)
	{
		this.vl = vl;
	}
	

	public void schemaError(SchemaException ex)
	{
		String rule = ex.getRule();
		// only validity constraint violations are forwarded
		if (rule.startsWith("cvc-"))
			vl.validityRuleViolated(rule, ex.getSubst()[0] instanceof Node ? (Node)ex.getSubst()[0] : null);
	}
}
