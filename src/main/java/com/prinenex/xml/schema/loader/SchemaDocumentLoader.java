/*
 * Supplies schema DOM documents, either the required ones or those for a given target namespace.
 */
package com.prinenex.xml.schema.loader;

import org.w3c.dom.Document;

public interface SchemaDocumentLoader {

    Document[] loadRequiredDocuments() ;

    Document[] loadDocumentsByNamespace(String namespaceURI) ;
}
