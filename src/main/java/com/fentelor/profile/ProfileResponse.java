/*
 * Parses an S2ML AzResponse document and checks that it answers a given request. The constructor
 * walks the root's element children once and picks up ID, InResponseTo, Date, Entitlement, the
 * Result and ErrorInfo inside Answer, and an XML signature element. Unknown children are skipped,
 * and a repeated child overwrites the earlier value. Missing required values or a mismatched
 * InResponseTo raise IllegalArgumentException.
 */
package com.fentelor.profile;

import com.fentelor.messaging.AbstractResponse;
import com.fentelor.resource.DOMOperations;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProfileResponse extends AbstractResponse {

	private static final DOMOperations ops = DOMOperations.getInstance();
	
	private static final String ns = "http://ns.s2ml.org/s2ml";
	private static final String XMLDSIG_NS = "http://www.w3.org/2000/09/xmldsig#";
	
	String id;
	Date date;
	ProfileEntitlement ent;
	String result;
	String errmsg;
	Element signature;
	Certificate[] certChain;
	
	public boolean getStatus() {
		// Case-sensitive: a result of "success" reports false.
		return "Success".equals(result);
	}
	
	public String getID() {
		return this.id;
	}
	
	public Date getDate() {
		return this.date;
	}
	
	public String getResult() {
		return this.result;
	}
	
	public String getErrorMessage() {
		return this.errmsg;
	}
	
	public ProfileEntitlement getEntitlement() {
		return this.ent;
	}
	
	ProfileResponse(ProfileRequest req, Document doc)
		throws GeneralSecurityException
	{
		super(req, doc);
		
		String inResponseTo = null;
		
		Element elt;
		Element root = doc.getDocumentElement();
		// The root must be AzResponse in the S2ML namespace, or nothing is parsed.
		if (!ops.matchName(root, ns, "AzResponse")) {
			throw new IllegalArgumentException(
				"Response document element not S2ML:AzResponse");
		}
		for (elt = ops.firstElementChild(root);
			 elt != null;
			 elt = ops.nextElementSibling(elt)
		) {
			if (ops.matchName(elt, ns, "ID")) {
				this.id = ops.stringValueOfNode(elt);
			} else if (ops.matchName(elt, ns, "InResponseTo")) {
				inResponseTo = ops.stringValueOfNode(elt);
			} else if (ops.matchName(elt, ns, "Date")) {
				this.date = ops.parseISODate(ops.stringValueOfNode(elt));
			} else if (ops.matchName(elt, ns, "Entitlement")) {
				this.ent = new ProfileEntitlement(elt);
			} else if (ops.matchName(elt, ns, "Answer")) {
				Element aelt;
				// Only Result and ErrorInfo are read from Answer; other children are ignored.
				for(aelt = ops.firstElementChild(elt);
					 aelt != null;
					 aelt = ops.nextElementSibling(aelt)
				) {
					if (ops.matchName(aelt, ns, "Result")) {
						this.result = ops.stringValueOfNode(aelt);
					} else if (ops.matchName(aelt, ns, "ErrorInfo")) {
						this.errmsg = ops.stringValueOfNode(aelt);
					}
				}
			} else if (ops.matchName(elt, XMLDSIG_NS, "Signature")) {
				// Only the element reference is kept, so it stays tied to the parsed document.
				this.signature = elt;
			}
		}

		// The required-field checks run after the loop, so the order of the children does not
		// matter.
		if (inResponseTo == null) {
			throw new IllegalArgumentException("inResponseTo header not found");
		}
		// The text must match exactly; e.g. a request ID "uuid:abc" is not matched by "UUID:abc".
		if (!inResponseTo.equals(req.getID())) {
			throw new IllegalArgumentException("inResponseTo header does not match request ID");
		}
		
		if (this.id == null) {
			throw new IllegalArgumentException("ID not found");
		}
		if (this.date == null) {
			throw new IllegalArgumentException("Date not found");
		}
		if (this.result == null) {
			throw new IllegalArgumentException("Result not found");
		}
	}

}
