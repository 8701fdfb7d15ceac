/*
 * Command-line filter: parses XML from standard input without whitespace normalization and
 * publishes it to standard output; any argument prints usage and exits with status 2.
 */
package com.fentelor.resource;

import org.w3c.dom.Document;

public class ParsePublish {

    public static void main(String[] argv) throws Exception {
	if (argv.length > 0) {
	    System.out.println("usage: java " + ParsePublish.class.getName() +
			       " < InputXML > OutputXML");
	    System.exit(2);
	}
	
	XMLResource xml = ResourceFactory.getXMLResource();
	Document doc = xml.parseXML(System.in, false);
	xml.publish(doc, System.out);
    }
}
