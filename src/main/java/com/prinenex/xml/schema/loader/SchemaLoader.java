/*
 * Builds a Schema from the documents a SchemaDocumentLoader supplies.
 */
package com.prinenex.xml.schema.loader;

import com.prinenex.xml.schema.Schema;

public interface SchemaLoader {

    Schema loadSchema(SchemaDocumentLoader docLoader) ;
}
