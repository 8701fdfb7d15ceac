/*
 * Defines how assertions are parsed from bytes, a string, a stream or a DOM node, built from an
 * issuer and statements, and written back out as bytes, a string, a stream or a DOM Document. The
 * parsing and writing methods declare Exception, while the methods that build from parts declare
 * none.
 */
package com.fentelor.saml.authorities;

import com.fentelor.saml.assertions.Advice;
import com.fentelor.saml.assertions.Assertion;
import com.fentelor.saml.assertions.Conditions;
import com.fentelor.saml.assertions.IDType;
import com.fentelor.saml.assertions.Statement;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public interface AssertionGenerator {
	public Assertion createAssertion(byte[] assertionBytes) throws Exception;
	public Assertion createAssertion(String assertionData) throws Exception;
	public Assertion createAssertion(InputStream inStream) throws Exception;
	/**
	 * Takes a single statement; the two-argument overload below leaves out the issue instant and
	 * the assertion ID.
	 */
	public Assertion createAssertion(Date issueInstant, IDType assertionID, String issuer, Statement statement);
    /**
     * Takes an array of statements, plus conditions and advice.
     */
    public Assertion createAssertion(Date issueInstant, IDType assertionID, String issuer, Statement[] statements, Conditions conditions, Advice advice);
	public Assertion createAssertion(String issuer, Statement statement);
    public Assertion createAssertion(String issuer, Statement[] statements, Conditions conditions, Advice advice);
	/**
	 * Create an Assertion from an Assertion element node
	 * @param el Element
	 */
	public Assertion createAssertion(Node el) throws Exception;
	public byte[] assertionToByteArray(Assertion assertion) throws Exception;
	public String assertionToString(Assertion assertion) throws Exception;
	public void assertionToOutputStream(Assertion assertion, OutputStream outStream) throws Exception;
	public Document assertionToXML(Assertion assertion) throws Exception;
}
