/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.fentelor.schema;

class SchemaValidator$1
{
}
