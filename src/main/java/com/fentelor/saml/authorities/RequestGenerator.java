/*
 * Defines how requests are parsed from a DOM node, bytes, a string or a stream, built from parts,
 * and written back out as bytes, a string, a stream or a DOM Document.
 */
package com.fentelor.saml.authorities;

import com.fentelor.datatypes.QName;
import com.fentelor.saml.assertions.IDReferenceType;
import com.fentelor.saml.protocol.Query;
import com.fentelor.saml.protocol.Request;

import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public interface RequestGenerator {
	public Request createRequest(Node requestElement) throws Exception;
	public Request createRequest(byte[] requestBytes) throws Exception;
	public Request createRequest(String requestData) throws Exception;
	public Request createRequest(InputStream inStream) throws Exception;

	/**
	 * Each build overload takes exactly one body: a query, assertion artifacts or assertion ID
	 * references. Each body comes with or without a respondWith array of QNames.
	 */
	public Request createRequest(Query value);
	public Request createRequest(QName[] respondWith, Query value);
	public Request createRequest(String[] assertionArtifacts);
	public Request createRequest(QName[] respondWith, String[] assertionArtifacts);
	public Request createRequest(IDReferenceType[] assertionIdReferences);
	public Request createRequest(QName[] respondWith, IDReferenceType[] assertionIdReferences);

	/**
	 * The serializers declare Exception, but the build methods above declare none.
	 */
	public byte[] requestToByteArray(Request request) throws Exception;
	public String requestToString(Request request) throws Exception;
	public void requestToOutputStream(Request request, OutputStream outStream) throws Exception;
	public Document requestToXML(Request request) throws Exception;

}
