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
		Validator validator = ValidatorFactory.getValidator(schema,
				(rule, node) -> got.add(rule + " " + (node == null ? null : node.getNodeName())));

		validator.validateDocument(parse(new FileReader(r + "order2000.xml")));
		assertEquals("[]", got.toString());

		validator.validateDocument(parse(new FileReader(r + "order2000-bad.xml")));
		assertEquals(Arrays.asList("cvc-simple-type null", "cvc-type.1.2.1.3 status", "cvc-simple-type null",
				"cvc-type.1.2.1.3 code", "cvc-simple-type null", "cvc-type.1.2.1.3 due", "cvc-simple-type null",
				"cvc-type.1.2.1.3 price", "cvc-attribute.1.3 version", "cvc-complex-type.1.4 order"), got);

		got.clear();
		validator.validateDocument(parse(new StringReader("<Order xmlns='urn:order2000'/>")));
		assertEquals("[cvc-elt.1.1 Order, cvc-elt.1.1.x Order]", got.toString());
	}
}
