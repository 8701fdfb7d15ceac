package com.prinenex.xml.schema.validator;

import com.prinenex.xml.schema.Schema;
import com.prinenex.xml.schema.SchemaErrorListener;

public class ValidatorFactory
{
	/**
	* Create a {@link Validator Validator} object that validates
	* against the specified <a href="../Schema.html">Schema</a>
	* @param schema a previously loaded {@link Schema Schema} instance
	* @param vl an implementation of the ValidationListener interface -- receives
	*           validation messages generated during validation
	* @return a Validator object that validates using the specified schema
	*/
	public static Validator getValidator(Schema schema, ValidationListener vl)
	{
		return new ValidatorImpl(schema, new ValidationListenerAdapter(vl));
	}
	
	public static Validator getValidator(Schema schema, SchemaErrorListener sel)
	{
		return new ValidatorImpl(schema, sel);
	}
}
