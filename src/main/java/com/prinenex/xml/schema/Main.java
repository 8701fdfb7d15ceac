/*
 * Command-line validator for one XML instance against a schema built from one or more schema
 * files. The first argument names the instance file and every later argument a schema file. load
 * parses the schema files and hands them to a schema loader as an array, then main parses the
 * instance and validates it, printing reported errors through MyListener between begin and end
 * banners.
 */
package com.prinenex.xml.schema;

import com.prinenex.xml.schema.loader.SchemaDocumentLoader;
import com.prinenex.xml.schema.loader.SchemaDocumentLoaderFactory;
import com.prinenex.xml.schema.loader.SchemaLoader;
import com.prinenex.xml.schema.loader.SchemaLoaderFactory;
import com.prinenex.xml.schema.validator.Validator;
import com.prinenex.xml.schema.validator.ValidatorFactory;
import com.fentelor.resource.ResourceFactory;

import java.io.FileReader;

import org.w3c.dom.Document;

public class Main {

	public static Schema load(String[] args) throws Exception {
		
		// Index 0 holds the instance path and is skipped, so docs[i-1] keeps the schema files in
		// argument order.
		Document[] docs = new Document[args.length-1];
		for (int i = 1; i<args.length; i++) {
			FileReader reader = new FileReader(args[i]);
			try {
				docs[i-1] = ResourceFactory.getXMLResource().parseXML(reader);
			} finally {
				// Closed in finally so the file is released even when parsing throws.
				reader.close();
			}
		}
		
		SchemaLoader loader = SchemaLoaderFactory.newLoader();
		SchemaDocumentLoader docLoader = SchemaDocumentLoaderFactory.newDocumentArrayLoader(docs);
		return loader.loadSchema(docLoader);
	}
	
	/**
	 * Prints each error message and returns without throwing, so the listener does not itself halt
	 * validation.
	 */
	static class MyListener implements SchemaErrorListener {
		public void schemaError(SchemaException ex) {
			System.out.println(ex.getMessage());
		}
	}

	public static void main(String[] args) throws Exception {
		try {
			System.out.println("=== Begin validation ===");
			// Load schema from provided schema
			Schema schema = Main.load(args);
		
			// Provide the listener for all validation errors
			Validator validator = ValidatorFactory.getValidator(schema, new MyListener());

			// Parse the instance document and validate it.
			FileReader instanceReader = new FileReader(args[0]);
			Document instance;
			try {
				instance = ResourceFactory.getXMLResource().parseXML(instanceReader);
			} finally {
				instanceReader.close();
			}
			validator.validateDocument(instance);
		} finally {
			// Printed even when loading, parsing or validation throws.
			System.out.println("=== End validation ===");
		}
	}
}
