package com.fentelor.schema;

/**
 * Wrapper exception for whatever went wrong in loading and compiling schemas.
 * The text returned may contain the exceptions raised in the schema
 * implementation.
 *
 */
public class SchemaLoaderException extends Exception {
  public SchemaLoaderException(String msg) { super(msg); }
}
