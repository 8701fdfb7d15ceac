/*
 * Runs XSLT transformations on DOM documents through the standard javax.xml.transform API. compile
 * turns a stylesheet Document into a Templates wrapper. process applies that wrapper to an input
 * Document and writes the output into a new Document from the supplied XMLResource. An error
 * listener collects each warning and error reported during the transformation, so a failure can be
 * rethrown as one SAXException carrying their messages. The two-Document process compiles and runs
 * in one call and turns failures into IOException.
 */
package com.fentelor.resource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

class TrAXXSLResource implements XSLResource {
    TransformerFactory tf;
    XMLResource xmlres;

    /**
     * Records each reported problem; error and fatalError also rethrow, which stops the
     * transformation, while warnings are only kept.
     */
    private static class ErrorListenerImpl implements ErrorListener {
        List exList = new ArrayList();
        public void error(TransformerException ex)
	    throws TransformerException {
	    exList.add(ex);
	    throw ex;
	}

	public void warning(TransformerException ex)
	    throws TransformerException {
	    exList.add(ex);
	}

	public void fatalError(TransformerException ex)
	    throws TransformerException {
	    exList.add(ex);
	    throw ex;
	}

	public List getErrors() {
	    return exList;
	}
    }

    public TrAXXSLResource(XMLResource xmlres) {
	this.xmlres = xmlres;
	tf = TransformerFactory.newInstance();
    }

    static class TrAXTemplates implements XSLResource.Stylesheet {
        Templates templates;
	TrAXTemplates(Templates templates) {
	    this.templates = templates;
	}
    }

    public XSLResource.Stylesheet compile(Document xsl)
	throws SAXException {
        try {
	    return new TrAXTemplates(tf.newTemplates(new DOMSource(xsl)));
        } catch (TransformerConfigurationException tcx) {
            throw new SAXException(tcx);
        }
    }

    public Document process(Document xml,
			    XSLResource.Stylesheet xsl)
      throws SAXException {
	ErrorListenerImpl el = new ErrorListenerImpl();
	
	try {
	    // The cast requires a Stylesheet produced by this class's compile.
	    TrAXTemplates tt = (TrAXTemplates)xsl;
	    Templates tmpl = tt.templates;
	    Transformer xform = tmpl.newTransformer();
	    DOMResult res = new DOMResult(xmlres.createDocument());
	    
	    xform.setErrorListener(el);
	    xform.transform(
	        new DOMSource(xml),
	        res
	    );

	    return (Document)res.getNode();
        } catch (TransformerException tx) {
	    // With no recorded problems the caught exception is simply wrapped. Otherwise the messages
	    // are joined one per line and the trailing newline is removed.
	    List l = el.getErrors();
	    if (l.isEmpty()) {
		throw new SAXException(tx);
	    }

	    Iterator it = el.getErrors().iterator();
	    StringBuffer sb = new StringBuffer();

	    while (it.hasNext()) {
		TransformerException ex = (TransformerException)(it.next());
		sb.append(ex.getMessage());
		sb.append('\n');
	    }
	    sb.deleteCharAt(sb.length() - 1);
	    throw new SAXException(sb.toString(), tx);
	}
    }

    public Document process(Document xml,
			    Document xsl)
	throws IOException {
	try {
	    return process(xml, compile(xsl));
	} catch (SAXException ex) {
	    throw new IOException(ex.getMessage());
	}
    }
}
