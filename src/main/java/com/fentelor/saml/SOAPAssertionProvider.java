/*
 * Answers assertion and statement queries by sending SAML requests over SOAP to a single service
 * URL. Each public method builds a Request with requestGenerator and passes it to sendRequest.
 * sendRequest turns the Request into XML, posts it through the transport, rejects a SOAP fault or
 * a non-Success status, and parses the reply into assertions with responseGenerator. The three
 * statement methods then keep only the statements of the requested kind from all the returned
 * assertions. Both generators are built from the same keys, trust verifier, default authenticity
 * and flags.
 */
package com.fentelor.saml;

import com.fentelor.messaging.SOAPFault;
import com.fentelor.messaging.SimpleRequest;
import com.fentelor.messaging.XmlResponse;
import com.fentelor.messaging.XmlTransportSOAP;
import com.fentelor.saml.assertions.Assertion;
import com.fentelor.saml.assertions.AttributeStatement;
import com.fentelor.saml.assertions.AuthNStatement;
import com.fentelor.saml.assertions.AuthZDecisionStatement;
import com.fentelor.saml.assertions.Authenticity;
import com.fentelor.saml.assertions.IDReferenceType;
import com.fentelor.saml.assertions.Statement;
import com.fentelor.saml.authorities.AssertionProvider;
import com.fentelor.saml.authorities.AttributeStatementProvider;
import com.fentelor.saml.authorities.AuthNStatementProvider;
import com.fentelor.saml.authorities.AuthZDecisionStatementProvider;
import com.fentelor.saml.authorities.RequestGenerator;
import com.fentelor.saml.authorities.ResponseGenerator;
import com.fentelor.saml.protocol.AttributeQuery;
import com.fentelor.saml.protocol.AuthNQuery;
import com.fentelor.saml.protocol.AuthZDecisionQuery;
import com.fentelor.saml.protocol.Query;
import com.fentelor.saml.protocol.Request;
import com.fentelor.saml.protocol.Response;
import com.fentelor.saml.protocol.StatusCode;
import com.fentelor.xmlsig.SigningKey;
import com.fentelor.xmlsig.VerifyingKey;

import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.xmltrustcenter.verifier.TrustVerifier;

class SOAPAssertionProvider implements
		AssertionProvider,
		AttributeStatementProvider,
		AuthNStatementProvider,
		AuthZDecisionStatementProvider {

	/**
	 * One transport is reused for every call. The fault it reports belongs to the most recent
	 * send.
	 */
	private XmlTransportSOAP transport;

	private RequestGenerator requestGenerator;
	private ResponseGenerator responseGenerator;

	/**
	 * Constructs a SOAP-based SAML AssertionProvider.
	 *
	 * @param serviceURL Service URL for retrieving/processing attribute information
	 * @param messageLog Log output for SOAP messages, may be null
	 */
	SOAPAssertionProvider(URL serviceURL, SigningKey signingKey, VerifyingKey verifyingKey,
	                      TrustVerifier trustVerifier, Authenticity defaultAuthenticity,
	                      boolean isTopSignatureVerified, boolean schemaValidation,
	                      final PrintStream messageLog) {
		this.transport = new XmlTransportSOAP(serviceURL);
		transport.setTrustVerifier(trustVerifier);
		// Logging is optional: with a null stream, the transport's log output is left as it is.
		if (messageLog != null) {
			transport.setLogOutput(messageLog);
		}

		// The request and response generators take identical arguments, so outgoing and incoming
		// messages are handled under one security configuration.
		requestGenerator =
				new XMLRequestGenerator(signingKey, verifyingKey, trustVerifier, defaultAuthenticity,
						isTopSignatureVerified, schemaValidation);
		responseGenerator =
				new XMLResponseGenerator(signingKey, verifyingKey, trustVerifier, defaultAuthenticity,
						isTopSignatureVerified, schemaValidation);


	}

	public Assertion[] provideAssertion(Query query) throws Exception {
		// The three provideAssertion overloads differ only in the request body they build: a
		// query, assertion ID references or artifacts. Each returns the response's assertions
		// unfiltered.
		return sendRequest(requestGenerator.createRequest(query));
	}

	public Assertion[] provideAssertion(IDReferenceType[] idRefs) throws Exception {
		return sendRequest(requestGenerator.createRequest(idRefs));
	}

	public Assertion[] provideAssertion(String[] artifacts) throws Exception {
		return sendRequest(requestGenerator.createRequest(artifacts));
	}


	public AttributeStatement[] processAttributeQuery(AttributeQuery query) throws Exception {
		final ArrayList list = new ArrayList();
		// The statement-type QName goes into the request together with the query. The loop below
		// still filters by Java type, because the assertions may carry other kinds of statement.
		final Assertion[] assertions = sendRequest(requestGenerator.createRequest(XMLAssertionGenerator.ATTR_STATEMENT_QNAME, query));
		// For example, if one assertion holds an attribute statement and an authentication
		// statement, and a second holds one attribute statement, the result has two entries.
		for (int i = 0; i < assertions.length; i++) {
			final Statement[] statements = assertions[i].getStatements();
			for (int j = 0; j < statements.length; j++) {
				if (statements[j] instanceof AttributeStatement) {
					list.add(statements[j]);
				}
			}
		}
		// The typed array is sized exactly to the list, so toArray fills it in place. If nothing
		// matches, an empty array is returned, not null.
		final AttributeStatement[] statements = new AttributeStatement[list.size()];
		list.toArray(statements);
		return statements;
	}

	public AuthNStatement[] processAuthNQuery(AuthNQuery query) throws Exception {
		final ArrayList list = new ArrayList();
		// Same flow as the attribute query, but asking for and keeping only authentication
		// statements.
		final Assertion[] assertions = sendRequest(requestGenerator.createRequest(XMLAssertionGenerator.AUTHN_STATEMENT_QNAME, query));
		for (int i = 0; i < assertions.length; i++) {
			final Statement[] statements = assertions[i].getStatements();
			for (int j = 0; j < statements.length; j++) {
				if (statements[j] instanceof AuthNStatement) {
					list.add(statements[j]);
				}
			}
		}
		final AuthNStatement[] statements = new AuthNStatement[list.size()];
		list.toArray(statements);
		return statements;
	}

	public AuthZDecisionStatement[] processAuthZDecisionQuery(AuthZDecisionQuery query) throws Exception {
		final ArrayList list = new ArrayList();
		// Same flow, asking for and keeping only authorization-decision statements.
		final Assertion[] assertions = sendRequest(requestGenerator.createRequest(XMLAssertionGenerator.AUTHZ_STATEMENT_QNAME, query));
		for (int i = 0; i < assertions.length; i++) {
			final Statement[] statements = assertions[i].getStatements();
			for (int j = 0; j < statements.length; j++) {
				if (statements[j] instanceof AuthZDecisionStatement) {
					list.add(statements[j]);
				}
			}
		}
		final AuthZDecisionStatement[] statements = new AuthZDecisionStatement[list.size()];
		list.toArray(statements);
		return statements;
	}

	private Assertion[] sendRequest(Request samlRequest) throws Exception {

		Document xmlResp;
		// The Request is serialized first, because the transport sends a DOM document wrapped in
		// SimpleRequest.
		final Document xmlReq = requestGenerator.requestToXML(samlRequest);
		final SimpleRequest samlRequestWrapper =
				new SimpleRequest(xmlReq);
		final XmlResponse response = transport.sendRequest(samlRequestWrapper);
		xmlResp = response.getXML();

		// The fault is read from the transport's state after the send, so this check must follow
		// transport.sendRequest. The response XML is only parsed once the check passes.
		final SOAPFault fault = transport.getSOAPResponseFault();
		if (fault != null) {
			throw new Exception("SOAP fault: " + fault);
		}


		final Response samlResponse = responseGenerator.createResponse(xmlResp);
		final StatusCode statusCode = samlResponse.getStatus().getStatusCode();

		// Only the top-level value is compared. VersionMismatch, Requester and Responder all end
		// in an Exception whose message includes the status code.
		if (!StatusCode.Success.getValue().equals(statusCode.getValue())) {
			throw new Exception("Failure: " + statusCode);
		}

		return samlResponse.getAssertions();
	}

}
