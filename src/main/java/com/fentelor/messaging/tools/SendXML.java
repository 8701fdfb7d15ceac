/*
 * Reads an XML document from standard input, sends it to the URL given as the last argument, and
 * writes the XML of the reply to standard output. main parses the input with the shared
 * XMLResource and wraps it in a SimpleRequest. It sends the request through a SOAP or a plain
 * transport, chosen by the optional -soap flag, and publishes the response with the same resource.
 */
package com.fentelor.messaging.tools;

import com.fentelor.messaging.AbstractTransport;
import com.fentelor.messaging.SimpleRequest;
import com.fentelor.messaging.XmlResponse;
import com.fentelor.messaging.XmlTransportNaked;
import com.fentelor.messaging.XmlTransportSOAP;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.resource.XMLResource;

import java.net.URL;

import org.w3c.dom.Document;

/** A program to send a XML document from standard input
 * to a given URL and print the response on standard
 * output.
 *
 *
 */
public class SendXML {


    public static void main (String[] argv)
    throws Exception {
        // One argument (the URL) or two (the flag, then the URL) are accepted; any other count
        // prints usage and exits.
        if (argv.length < 1 || argv.length > 2)
            usage();

        // With one argument the URL is argv[0]; with two it is argv[1].
        URL url = new URL(argv[argv.length - 1]);

        boolean soap = false;
        // With two arguments the first must be exactly "-soap"; any other word ends the program
        // through usage.
        if (argv.length > 1) {
            if (argv[0].equals("-soap"))
                soap = true;
            else
                usage();
        }

        XMLResource xmlres = ResourceFactory.getXMLResource();
        Document doc = xmlres.parseXML(System.in, false);
        AbstractTransport transport =
            soap ? (AbstractTransport) new XmlTransportSOAP(url)
                 : new XmlTransportNaked(url);
        SimpleRequest request = new SimpleRequest(doc);
        XmlResponse response = transport.sendRequest(request);
        xmlres.publish(response.getXML(), System.out);
    }

    public static void usage () {
        System.err.println("usage: " + SendXML.class.getName()
            + " [-soap] URL < XML_FILE");
        // Exit status 2 marks a usage error.
        System.exit(2);
    }

}
