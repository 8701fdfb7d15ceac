package com.fentelor.xmlsig.util;

import com.fentelor.resource.ResourceFactory;
import com.fentelor.xmlsig.Signer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.w3c.dom.Document;

/**
 * Utility class for deferred "parsing" of the XML schema document.
 *
 */
public class XMLSigSchema {

  /**
   * The resource name of the XML schema definition of the XML signatures.
   */
  private static final String SCHEMA_FILE = "xmldsig-core-schema.xsd";

  /** Defer the parsing of the XML signatures schema until it is needed. */
  private static volatile Document schemaDoc;

  /**
   * Return the XML schema definition document "object" of the digital
   * signatures. The signature schema document is parsed only when it is needed.
   */
  public static Document getSchemaDocument() throws IOException {
    if (schemaDoc != null) {
      return schemaDoc;
    }
    synchronized (Signer.class) {
      if (schemaDoc != null) {
        // another thread may have won the race
        return schemaDoc;
      }
      InputStream is = Signer.class.getResourceAsStream(SCHEMA_FILE);
      InputStreamReader reader = new InputStreamReader(is);
      schemaDoc = ResourceFactory.getXMLResource().parseXML(reader);
      reader.close();
      return schemaDoc;
    }
  }

}
