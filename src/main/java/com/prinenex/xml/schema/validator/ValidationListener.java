/*
 * Callback receiving each violated validity rule's name and its node.
 */
package com.prinenex.xml.schema.validator;

import org.w3c.dom.Node;

public interface ValidationListener
{
	void validityRuleViolated(String rule, Node node);
}
