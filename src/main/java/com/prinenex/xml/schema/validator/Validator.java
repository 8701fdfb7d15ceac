package com.prinenex.xml.schema.validator;

import org.w3c.dom.Document;

/**
* An object that does validation against a fixed <a href="../Schema.html">Schema</a>,
*  created by {@link ValidatorFactory ValidatorFactory}
*/
public interface Validator
{
	/**
	* Validate a DOM document against the schema bound to this validator instance
	*/
	void validateDocument(Document doc);


}
