/*
 * Defines how responses are parsed from a DOM node, bytes, a string or a stream, built from a
 * status and assertions, and written back out as bytes, a string, a stream or a DOM Document.
 */
package com.fentelor.saml.authorities;

import com.fentelor.saml.assertions.Assertion;
import com.fentelor.saml.assertions.IDReferenceType;
import com.fentelor.saml.protocol.Response;
import com.fentelor.saml.protocol.Status;

import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public interface ResponseGenerator {
	public Response createResponse(Node responseElement) throws Exception;
	public Response createResponse(byte[] responseBytes) throws Exception;
	public Response createResponse(String responseData) throws Exception;
	public Response createResponse(InputStream inStream) throws Exception;

	/**
	 * The four build overloads cover every mix of with or without inResponseTo and with or without
	 * recipient. Every one of them takes a status and assertions.
	 */
	public Response createResponse(Status status, Assertion[] assertions);
	public Response createResponse(IDReferenceType inResponseTo, Status status, Assertion[] assertions);
	public Response createResponse(String recipient, Status status, Assertion[] assertions);
	public Response createResponse(IDReferenceType inResponseTo, String recipient, Status status, Assertion[] assertions);

     public byte[] responseToByteArray(Response response) throws Exception;
     public String responseToString(Response response) throws Exception;
     public void responseToOutputStream(Response response, OutputStream outStream) throws Exception;
     public Document responseToXML(Response response) throws Exception;
}
