/*
 * Builds and sends an S2ML AzRequest made of a name assertion and a query, with an ID and date
 * from ProfileStamped. getXML writes the request into a new document by nesting the assertion and
 * the query inside AzRequest. sendRequest passes the request to a transport. makeResponse parses a
 * reply into a ProfileResponse and returns it only when its result is "Success", otherwise it
 * throws.
 */
package com.fentelor.profile;

import com.fentelor.messaging.InsecureTransportException;
import com.fentelor.messaging.MessageProvider;
import com.fentelor.messaging.XmlMessageException;
import com.fentelor.messaging.XmlRequest;
import com.fentelor.messaging.XmlResponse;
import com.fentelor.messaging.XmlTransport;
import com.fentelor.resource.DOMOperations;
import com.fentelor.resource.ResourceFactory;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ProfileRequest extends ProfileStamped implements XmlRequest {

	private static final DOMOperations ops = DOMOperations.getInstance();
	
	private static final String ns = "http://ns.s2ml.org/s2ml";
	
	ProfileNameAssertion na; //required
	ProfileQuery q; //required
	
	/**
	 * The default provider is fetched as each request is constructed, and its creation errors
	 * surface from this constructor.
	 */
	private MessageProvider provider = ProfileProvider.getDefaultProvider();
	
	Element appendXMLEncodedForm(Node node) throws GeneralSecurityException {

		Document doc = ops.document(node);

		Element azrq = ops.appendElementByExpandedName(node, ns, "s2", "AzRequest");
			Element id = ops.appendElementByExpandedName(azrq, ns, "s2", "ID");
			id.appendChild(doc.createTextNode(this.id));
			Element date = ops.appendElementByExpandedName(azrq, ns, "s2", "Date");
			date.appendChild(doc.createTextNode(ops.formatISODate(this.date)));
			// The name assertion is written between Date and Question.
			na.appendXMLEncodedForm(azrq);
			Element question = ops.appendElementByExpandedName(azrq, ns, "s2", "Question");
			question.setAttribute("AzModel", "http://ems.fentelor.com/2001/05/ems-s2ml#AzModel");
			q.appendXMLEncodedForm(question);

		return azrq;
	}
	
	/**
	 * Both arguments are required; rejecting null here lets appendXMLEncodedForm call them without
	 * checks.
	 */
	public ProfileRequest(ProfileNameAssertion na, ProfileQuery q) throws IOException, GeneralSecurityException {
		if (na == null) {
			throw new NullPointerException("na is null");
		}
		if (q == null) {
			throw new NullPointerException("q is null");
		}
		this.na = na;
		this.q = q;
	}
	
	public Document getXML() {
		Document doc = ResourceFactory.getXMLResource().createDocument();
		try {
			// getXML declares no checked exceptions, so encoding failures are printed and rethrown
			// as a RuntimeException.
			appendXMLEncodedForm(doc);
		} catch (Exception ex) {			
			ex.printStackTrace();
			throw new RuntimeException();
		}
		return doc;
	}

	public XmlResponse makeResponse(Document doc) throws XmlMessageException {
		//load document into transport-specific class, check status, throw or return
		ProfileResponse resp = null;
		try {
			// The ProfileResponse constructor checks the document's structure and its InResponseTo
			// against this request's ID; any such failure is wrapped in XmlMessageException with
			// the document.
			resp = new ProfileResponse(this, doc);
			if (resp.getStatus()) {
				return resp;
			}
		} catch (Exception ex) {
			throw new XmlMessageException(ex, doc);
		}
		// Reached only when parsing succeeded but the result was not "Success", so resp is
		// non-null here.
		throw new UnsuccessfulRequestException(doc, resp);
	}

	public ProfileResponse sendRequest(XmlTransport transport)
		throws IOException, XmlMessageException, InsecureTransportException
	{
		// The cast relies on the transport returning the response built by makeResponse.
		return (ProfileResponse)transport.sendRequest(this);
	}

	public MessageProvider getProvider() {
		return this.provider;
	}
	
	public void setProvider(MessageProvider provider) {
		this.provider = provider;
	}

}
