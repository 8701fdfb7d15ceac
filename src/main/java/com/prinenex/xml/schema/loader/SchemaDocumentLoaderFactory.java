/*
 * Wraps a fixed set of DOM documents as a SchemaDocumentLoader. Documents are selected by the
 * targetNamespace attribute on their root element. The single-document form wraps its document in
 * a one-element array, and the array form keeps the caller's array as given.
 */
package com.prinenex.xml.schema.loader;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SchemaDocumentLoaderFactory {

    public static SchemaDocumentLoader newSingleDocumentLoader(Document doc) {

        return new MyLoader(doc) ;
    }

    public static SchemaDocumentLoader newDocumentArrayLoader(Document[] docs) {

        return new MyLoader(docs) ;
    }

    private static class MyLoader implements SchemaDocumentLoader {

        MyLoader(Document doc) {

            this.docs = new Document[] {doc} ;
        }

        MyLoader(Document[] docs) {

            this.docs = docs ;
        }

        public Document[] loadRequiredDocuments() {

            // The empty namespace selects documents with no targetNamespace, and also those whose
            // target namespace SchemaImpl reports as a schema namespace.
            return getDocuments("") ;
        }

        public Document[] loadDocumentsByNamespace(String namespaceURI) {

            return getDocuments(namespaceURI) ;
        }

        private Document[] getDocuments(String namespaceURI) {

            ArrayList list = new ArrayList() ;

            for (int i = 0 ; i < docs.length ; i++) {
                Element root = docs[i].getDocumentElement() ;

                // Documents without a root element are skipped.
                if (root == null)
                    continue ;

                String uri = root.getAttribute("targetNamespace") ;

                if (uri.equals(namespaceURI)
                    || (namespaceURI.length() == 0
                        && SchemaImpl.isSomeSchemaNamespace(uri)))

                    list.add(docs[i]) ;
            }

            if (list.size() > 0) {
                Document[] matches = new Document[list.size()] ;

                list.toArray(matches) ;
                return matches ;
            }

            // Returns null rather than an empty array when no document matches.
            return null ;
        }

        private Document[] docs ;
    }
}
