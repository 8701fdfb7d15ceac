package com.prinenex.xml.schema;

/**
 * The hook is the place where the call is made to report schema and validation errors.
 * The document is halted (possibly) by throwing an exception.
 * It may be possible to continue if the listener simply makes note of the errors
 * and returns.
 */
public interface SchemaErrorListener {

	public void schemaError(SchemaException ex);
}
