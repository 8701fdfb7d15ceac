package com.prinenex.xml.schema;

/**
 * Schema constants describing the XML Schema schema, the schema of the XML Schema schema,
 * and other schema constants.
 */
public interface SchemaConstants {

	// XML Schema Specific Namespaces
	public String NS_XS_2000 = "http://www.w3.org/2000/10/XMLSchema";
	public String NS_XSI_2000 = "http://www.w3.org/2000/10/XMLSchema-instance";
	public String NS_XS_2001 = "http://www.w3.org/2001/XMLSchema";
	public String NS_XSI_2001 = "http://www.w3.org/2001/XMLSchema-instance";
	public String NS_XML = "http://www.w3.org/XML/1998/namespace";
	public String NS_XMLNS = "http://www.w3.org/2000/xmlns";

	// SchemaComponent types
	public short SS_TYPE = 1;
	public short SS_ELEMENT = 2;
	public short SS_ATTRIBUTE = 3;

	// Derivation methods
	public short DM_EXTENSION = 1;
	public short DM_RESTRICTION = 2;
	public short DM_SUBSTITUTION = 4;

	// Content models
	public short CM_EMPTY = 1;
	public short CM_SIMPLE = 2;
	public short CM_ELEMENT_ONLY = 3;
	public short CM_MIXED = 4;
	
	// Simple variety
	public short SV_NONE = 1;
	public short SV_ATOMIC = 2;
	public short SV_UNION = 3;
	public short SV_LIST = 4;
	
	// Simple content
	public short SC_FINITE = 1; 
	public short SC_COUNTABLY_INFINITE = 2;
	public short SC_UNCOUNTABLY_INFINITE = 3;

	// Simplified typology
	public short TT_MODEL_GROUP = 1;
	public short TT_WILDCARD = 2;
	public short TT_ELEMENT = 3;
	
	// Compositors
	public short CO_SEQUENCE = 1;
	public short CO_CHOICE = 2;
	public short CO_ALL = 3;

	// Process contents
	public short PC_STRICT = 1;
	public short PC_SKIP = 2;
	public short PC_LAX = 3;

	// Namespace constraint
	public short NC_ANY = 1;
	public short NC_NOT = 2;
	public short NC_SET = 3;

	// Value constraint
	public short VC_NONE = 1;
	public short VC_DEFAULT = 2;
	public short VC_FIXED = 3;

	// White space handling
	public short WS_PRESERVE = 1;
	public short WS_REPLACE = 2;
	public short WS_COLLAPSE = 3;

	// Facets (equal to the codes of Facet.getType())
	public short FACET_LENGTH = 1;
	public short FACET_MIN_LENGTH = 2;
	public short FACET_MAX_LENGTH = 3;
	public short FACET_PATTERN = 4;
	public short FACET_ENUMERATION = 5;
	public short FACET_WHITESPACE = 6;
	public short FACET_MAX_INCLUSIVE = 7;
	public short FACET_MAX_EXCLUSIVE = 8;
	public short FACET_MIN_INCLUSIVE = 9;
	public short FACET_MIN_EXCLUSIVE = 10;
	public short FACET_PRECISION = 11;
	public short FACET_SCALE = 12;
	public short FACET_ENCODING = 13;
	public short FACET_DURATION = 14;
	public short FACET_PERIOD = 15;

	// Names of the XML Schema schema (the same in the 2000/10 and 2001 namespaces)
	public String ABSTRACT_ATTRIBUTE = "abstract";
	public String BLOCK_ATTRIBUTE = "block";
	public String BLOCKDEFAULT_ATTRIBUTE = "blockDefault";
	public String FINAL_ATTRIBUTE = "final";
	public String FINALDEFAULT_ATTRIBUTE = "finalDefault";
	public String FORM_ATTRIBUTE = "form";
	public String ELEMENTFORMDEFAULT_ATTRIBUTE = "elementFormDefault";
	public String SUBSTITUTIONGROUP_ATTRIBUTE = "substitutionGroup";
	public String TYPE_ATTRIBUTE = "type";
	public String UNQUALIFIED = "unqualified";
	public String ANNOTATION_ELEMENT = "annotation";
	public String SIMPLETYPE_ELEMENT = "simpleType";
	public String COMPLEXTYPE_ELEMENT = "complexType";
}
