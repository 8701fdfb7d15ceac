/*
 * Compiles a set of XML schema documents, given as DOM trees or files, into one validator and
 * checks instance documents against it. Both constructors go through load, which wires a single
 * MyListener to the errors buffer and passes it to both the schema loader and the validator, so
 * every message from either phase lands in that one buffer. Loading fails with
 * SchemaLoaderException if any message was reported. Each validate call clears the buffer, runs
 * the validator, and returns the collected text, or null when nothing was reported.
 */
package com.fentelor.schema;

import com.prinenex.xml.schema.Schema;
import com.prinenex.xml.schema.SchemaErrorListener;
import com.prinenex.xml.schema.SchemaException;
import com.prinenex.xml.schema.loader.SchemaDocumentLoader;
import com.prinenex.xml.schema.loader.SchemaDocumentLoaderFactory;
import com.prinenex.xml.schema.loader.SchemaLoader;
import com.prinenex.xml.schema.loader.SchemaLoaderFactory;
import com.prinenex.xml.schema.validator.Validator;
import com.prinenex.xml.schema.validator.ValidatorFactory;
import com.fentelor.resource.ResourceFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.w3c.dom.Document;

public class SchemaValidator
{
  // To avoid \n vs. \r\n problem
  private static final String NEWLINE = System.getProperty("line.separator");

  private Validator validator;
  /**
   * The listener holds a reference to this buffer, so validate must empty it in place rather than
   * replace it.
   */
  private StringBuffer errors = new StringBuffer();
  
  public SchemaValidator(Document[] schemata) throws SchemaLoaderException
  {
    load(schemata);
  }

  public SchemaValidator(File[] schemata) throws SchemaLoaderException, IOException
  {
    load(parseFiles(schemata));
  }

  private void load(Document[] schemata) throws SchemaLoaderException
  {
    errors = new StringBuffer();
    MyListener listener = new MyListener(errors);

    SchemaLoader loader = SchemaLoaderFactory.newLoader(listener);
    SchemaDocumentLoader docLoader =
      SchemaDocumentLoaderFactory.newDocumentArrayLoader(schemata);
    com.prinenex.xml.schema.Schema schema = loader.loadSchema(docLoader);
    // The exception text is every loader message joined by NEWLINE, so the caller sees all
    // problems, not just the first.
    if (errors.length() > 0) {
      throw new SchemaLoaderException(errors.toString());
    }
    // Reusing the same listener sends validation messages into the same buffer that validate
    // reads.
    validator = ValidatorFactory.getValidator(schema, listener);
  }

  public String validate(Document instance)
  {
    // Clearing in place keeps the listener attached; assigning a new buffer here would leave
    // validation messages going to the old one.
    errors.setLength(0);
    validator.validateDocument(instance);
    // For two reported errors "A" and "B", this returns "A" + NEWLINE + "B".
    return (errors.length() > 0) ? errors.toString() : null;
  }

  public String validate(File instance) throws IOException
  {
    return validate(parseFile(instance));
  }

  /**
   * The documents keep the order of the files; an IOException on any file ends the whole call with
   * no partial array.
   */
  private Document[] parseFiles(File [] files) throws IOException
  {
    Document [] docs = new Document[files.length];
    for (int i = 0; i < docs.length; i++) {
      docs[i] = parseFile(files[i]);
    }
    return docs;
  }

  private Document parseFile(File file) throws IOException
  {
    FileReader reader = new FileReader(file);
    try {
      return ResourceFactory.getXMLResource().parseXML(
                new BufferedReader(reader));
    }
    finally {
      // Closing the FileReader in finally releases the file whether parsing returns or throws.
      reader.close();
    }
  }

  private class MyListener implements SchemaErrorListener 
  {
    private StringBuffer errors;
  
    private MyListener(StringBuffer errors)
    {
      this.errors = errors;
    }

    public void schemaError(SchemaException ex)
    {
      // The separator goes in only before the second and later messages, so the result has no
      // leading or trailing newline.
      if (errors.length() > 0) {
        errors.append(NEWLINE);
      }
      errors.append(ex.getMessage());
    }
  }

  /**
   * The first argument is the instance file and the rest are schema files; with "a.xml s1.xsd
   * s2.xsd", schemaFiles gets two entries. Fewer than two arguments exits with status 2, and a
   * valid instance prints nothing.
   */
  public static void main( String[] args ) throws Exception
  {
    if (args.length < 2) {
      System.out.println("Usage: java " + SchemaValidator.class);
      System.out.println("  <instanceFile> <schemaFile>...");
      System.exit(2);
    }
    File [] schemaFiles = new File[args.length - 1];
    for (int i = 1; i < args.length; i++) {
      schemaFiles[i - 1] = new File(args[i]);
    }
    SchemaValidator validator = new SchemaValidator(schemaFiles);
    String err = validator.validate(new File(args[0]));
    if (err != null) {
      System.out.println(err);
    }
  }

}
