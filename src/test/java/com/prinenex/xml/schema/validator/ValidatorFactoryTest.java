/*
 * Validates instances against loaded schemas with a listener that records each reported rule and
 * node name, then compares the recorded list; an empty list means valid. Validators are reused
 * across documents, so the list gathers errors from every call until it is cleared.
 */
package com.prinenex.xml.schema.validator;

import static org.junit.Assert.assertEquals;

import com.fentelor.resource.ResourceFactory;
import com.prinenex.xml.schema.Schema;
import com.prinenex.xml.schema.loader.SchemaDocumentLoaderFactory;
import com.prinenex.xml.schema.loader.SchemaLoaderFactory;

import java.io.FileReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Document;

public class ValidatorFactoryTest {

	static Document parse(Reader reader) throws Exception {
		return ResourceFactory.getXMLResource().parseXML(reader);
	}

	@Test
	public void listenerGetsEachViolatedRuleAndItsNode() throws Exception {
		String r = "src/test/resources/schema/";
		Schema schema = SchemaLoaderFactory.newLoader().loadSchema(
				SchemaDocumentLoaderFactory.newSingleDocumentLoader(parse(new FileReader(r + "order2000.xsd"))));
		List<String> got = new ArrayList<String>();
		// The listener records the rule, then the node name, or null when a rule is reported
		// without a node.
		Validator validator = ValidatorFactory.getValidator(schema,
				(rule, node) -> got.add(rule + " " + (node == null ? null : node.getNodeName())));

		validator.validateDocument(parse(new FileReader(r + "order2000.xml")));
		assertEquals("[]", got.toString());

		validator.validateDocument(parse(new FileReader(r + "order2000-bad.xml")));
		// Each bad simple value is reported twice: first as cvc-simple-type with no node, then as
		// cvc-type.1.2.1.3 on the element. The version attribute and the order element come last.
		assertEquals(Arrays.asList("cvc-simple-type null", "cvc-type.1.2.1.3 status", "cvc-simple-type null",
				"cvc-type.1.2.1.3 code", "cvc-simple-type null", "cvc-type.1.2.1.3 due", "cvc-simple-type null",
				"cvc-type.1.2.1.3 price", "cvc-attribute.1.3 version", "cvc-complex-type.1.4 order"), got);

		// Clearing first isolates this document: an empty Order gives exactly two rule reports,
		// both on Order.
		got.clear();
		validator.validateDocument(parse(new StringReader("<Order xmlns='urn:order2000'/>")));
		assertEquals("[cvc-elt.1.1 Order, cvc-elt.1.1.x Order]", got.toString());
	}

	static List<String> validate(String schemaBody, String... instances) throws Exception {
		// The body is wrapped in a schema whose target and default namespace is urn:t with
		// qualified local elements, so instances must put every element in urn:t.
		Schema schema = SchemaLoaderFactory.newLoader().loadSchema(SchemaDocumentLoaderFactory.newSingleDocumentLoader(parse(new StringReader(
				"<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns='urn:t' targetNamespace='urn:t'"
				+ " elementFormDefault='qualified'>" + schemaBody + "</xs:schema>"))));
		List<String> got = new ArrayList<String>();
		Validator validator = ValidatorFactory.getValidator(schema,
				(rule, node) -> got.add(rule + " " + (node == null ? null : node.getNodeName())));
		for (String instance : instances)
			validator.validateDocument(parse(new StringReader(instance)));
		return got;
	}

	@Test
	public void allGroupOfOptionalElementsAcceptsEmptyContent() throws Exception {
		// Both children are optional, so empty content and the order b then a are both valid.
		assertEquals("[]", validate("<xs:element name='e'><xs:complexType><xs:all>"
				+ "<xs:element name='a' minOccurs='0'/><xs:element name='b' minOccurs='0'/></xs:all></xs:complexType></xs:element>",
				"<e xmlns='urn:t'/>", "<e xmlns='urn:t'><b/><a/></e>").toString());
	}

	@Test
	public void attributeGroupWildcardIsUsedAndNotChangedByOtherTypes() throws Exception {
		String groups = "<xs:attributeGroup name='G1'><xs:anyAttribute processContents='skip'/></xs:attributeGroup>"
				+ "<xs:attributeGroup name='G2'><xs:anyAttribute namespace='urn:x' processContents='skip'/></xs:attributeGroup>";
		// e combines the any-namespace wildcard of G1 with the urn:x wildcard of G2 and accepts
		// only x:a. f uses G1 alone and still accepts y:a, so building the wildcard for e left G1
		// as it was. Only the third instance fails.
		assertEquals("[cvc-complex-type.1.3 e]", validate(groups
				+ "<xs:element name='e'><xs:complexType><xs:attributeGroup ref='G1'/><xs:attributeGroup ref='G2'/></xs:complexType></xs:element>"
				+ "<xs:element name='f'><xs:complexType><xs:attributeGroup ref='G1'/></xs:complexType></xs:element>",
				"<e xmlns='urn:t' xmlns:x='urn:x' x:a='1'/>", "<f xmlns='urn:t' xmlns:y='urn:y' y:a='1'/>",
				"<e xmlns='urn:t' xmlns:y='urn:y' y:a='1'/>").toString());
	}
}
