/*
 * Loads schemas from files or strings and checks that each simple type accepts one lexical value
 * and rejects another. It also checks that built-in types of the 2001 and 2000 schema namespaces
 * parse their lexical forms.
 */
package com.prinenex.xml.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fentelor.resource.ResourceFactory;
import com.prinenex.xml.schema.loader.SchemaDocumentLoaderFactory;
import com.prinenex.xml.schema.loader.SchemaLoaderFactory;

import java.io.FileReader;

import org.junit.Test;

/** Facets and datatypes: pattern, date and duration ranges, fractionDigits/scale, the g* and 2000/10 date forms. */
public class SimpleTypeRulesTest {

	static Schema load(String file) throws Exception {
		return SchemaLoaderFactory.newLoader().loadSchema(SchemaDocumentLoaderFactory.newSingleDocumentLoader(
				ResourceFactory.getXMLResource().parseXML(new FileReader("src/test/resources/schema/" + file))));
	}

	/**
	 * valueOf on valid must not throw, while on invalid any Exception counts as a rejection. fail
	 * throws AssertionError, which is an Error, so the catch does not swallow it.
	 */
	static void check(SimpleType type, String valid, String invalid) throws Exception {
		type.valueOf(valid);
		try {
			type.valueOf(invalid);
			fail(invalid);
		} catch (Exception expected) {
		}
	}

	@Test
	public void facetsAndDatatypes() throws Exception {
		Schema s = load("order2001.xsd");
		check((SimpleType) s.getType("urn:order", "Code"), "AB-123", "AB-123x");
		check((SimpleType) s.getType("urn:order", "Due"), "2000-01-01", "2100-01-01");
		// P31D is one day past the Term maximum, which Dump prints as P0Y0M30DT0H0M0S.
		check((SimpleType) s.getType("urn:order", "Term"), "P30D", "P31D");
		// Price has simple content, and 1.555 has three fraction digits where two are allowed.
		check(((ComplexType) s.getType("urn:order", "Price")).getSimpleContentType(), "1.5", "1.555");
		String xs = SchemaConstants.NS_XS_2001;
		String[][] forms = { { "gYear", "2001" }, { "gYearMonth", "2001-05" }, { "gMonth", "--05" },
				{ "gDay", "---15" }, { "gMonthDay", "--05-15" } };
		for (int i = 0; i < forms.length; i++)
			((SimpleType) s.getType(xs, forms[i][0])).valueOf(forms[i][1]);
		SimpleType duration = (SimpleType) s.getType(xs, "duration");
		Object d = duration.valueOf("-P1Y2M3DT4H5M6.5S");
		// A negative duration with fractional seconds must survive toString followed by valueOf as
		// an equal value.
		assertEquals(d, duration.valueOf(duration.toString(d)));

		Schema s2000 = load("order2000.xsd");
		check((SimpleType) s2000.getType("urn:order2000", "Price"), "1.5", "1.555");
		xs = SchemaConstants.NS_XS_2000;
		String[][] forms2000 = { { "year", "2001" }, { "month", "2001-05" }, { "century", "20" },
				{ "recurringDay", "---15" } };
		for (int i = 0; i < forms2000.length; i++)
			((SimpleType) s2000.getType(xs, forms2000[i][0])).valueOf(forms2000[i][1]);
	}

	@Test
	public void singleMemberUnionAndNegativeYear() throws Exception {
		Schema s = SchemaLoaderFactory.newLoader().loadSchema(SchemaDocumentLoaderFactory.newSingleDocumentLoader(
				ResourceFactory.getXMLResource().parseXML(new java.io.StringReader(
				"<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:t'>"
				+ "<xs:simpleType name='U'><xs:union memberTypes='xs:int'/></xs:simpleType>"
				+ "<xs:simpleType name='D'><xs:restriction base='xs:date'><xs:maxInclusive value='0001-01-01'/></xs:restriction></xs:simpleType>"
				+ "</xs:schema>"))));
		// A union with the single member xs:int behaves like xs:int: 5 passes and x fails.
		check((SimpleType) s.getType("urn:t", "U"), "5", "x");
		// D is bounded above by year 1, so -0044-03-15 is in range and 0044-03-15 is not. This
		// needs negative years to parse.
		check((SimpleType) s.getType("urn:t", "D"), "-0044-03-15", "0044-03-15");
	}
}
