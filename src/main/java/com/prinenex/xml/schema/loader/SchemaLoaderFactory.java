/*
 * Creates schema loaders, each of which builds a SchemaImpl from a document loader and an error
 * listener. The no-argument form uses a shared default listener that rethrows every reported
 * SchemaException.
 */
package com.prinenex.xml.schema.loader;

import com.prinenex.xml.schema.Schema;
import com.prinenex.xml.schema.SchemaErrorListener;
import com.prinenex.xml.schema.SchemaException;

public class SchemaLoaderFactory {

    public static SchemaLoader newLoader() {

        // The default listener is created on first use and then shared by every later loader made
        // this way.
        if (defaultErrorListener == null)
            defaultErrorListener = new DefaultErrorListener() ;

        return new MyLoader(defaultErrorListener) ;
    }

    public static SchemaLoader newLoader(SchemaErrorListener errorListener) {

        return new MyLoader(errorListener) ;
    }

    private static class MyLoader implements SchemaLoader {

        MyLoader(SchemaErrorListener errorListener) {

            this.errorListener = errorListener ;
        }

        public Schema loadSchema(SchemaDocumentLoader docLoader) {

            // Each call builds a new SchemaImpl from the given document loader.
            return new SchemaImpl(docLoader,errorListener) ;
        }

        SchemaErrorListener errorListener ;
    }

    private static class DefaultErrorListener implements SchemaErrorListener {

        public void schemaError(SchemaException e) {

            // Rethrows the reported SchemaException to whoever called schemaError.
            throw e ;
        }
    }

    private static DefaultErrorListener defaultErrorListener ;
}
