/*
 * Adapts a SchemaErrorListener to ValidationListener, wrapping each rule name and node in a
 * SchemaException whose only substitution value is that node.
 */
package com.prinenex.xml.schema.validator;

import com.prinenex.xml.schema.SchemaErrorListener;
import com.prinenex.xml.schema.SchemaException;

import org.w3c.dom.Node;

class SchemaErrorListenerAdapter implements ValidationListener
{

	SchemaErrorListener sel;

	SchemaErrorListenerAdapter(SchemaErrorListener sel)
	{
		this.sel = sel;
	}

	public void validityRuleViolated(String rule, Node node)
	{
		sel.schemaError(new SchemaException(rule, new Object[] { node } ));
	}
}
