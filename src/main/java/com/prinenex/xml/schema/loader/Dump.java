/*
 * Loads one or more XML Schema files into a single schema model and prints that model as nested,
 * parenthesised text on standard output, two spaces deeper per level. main parses the optional -a
 * flag and the file list, load parses each file to a DOM and hands all documents to a schema
 * loader, and dump walks the top-level types, elements and attributes. The dump helpers recurse
 * through types, particles, model groups, wildcards and attribute groups. The static currentSchema
 * is set by dump and read by the reference checks, so the helpers only work after dump has
 * started.
 */
package com.prinenex.xml.schema.loader;

import com.prinenex.xml.schema.AttributeDeclaration;
import com.prinenex.xml.schema.AttributeGroup;
import com.prinenex.xml.schema.ComplexType;
import com.prinenex.xml.schema.ElementDeclaration;
import com.prinenex.xml.schema.Facet;
import com.prinenex.xml.schema.ModelGroup;
import com.prinenex.xml.schema.Particle;
import com.prinenex.xml.schema.Schema;
import com.prinenex.xml.schema.SchemaComponent;
import com.prinenex.xml.schema.SchemaConstants;
import com.prinenex.xml.schema.SimpleType;
import com.prinenex.xml.schema.Term;
import com.prinenex.xml.schema.Type;
import com.prinenex.xml.schema.Wildcard;
import com.fentelor.resource.ResourceFactory;

import java.io.FileReader;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Document;

public class Dump
implements SchemaConstants
{
	/**
	 * Each table below maps a SchemaConstants value to the text printed for it, indexed by the
	 * constant itself, so every array must be longer than the largest constant stored in it.
	 */
	static String[]		SS = new String[4];																												//--schema-structures
	static {
		SS[SS_TYPE]							= "SS_TYPE";
		SS[SS_ELEMENT]						= "SS_ELEMENT";
		SS[SS_ATTRIBUTE]					= "SS_ATTRIBUTE";
	}
	
	static String[]		DM = new String[5];																													//--derivation-methods
	static {
		DM[DM_EXTENSION]					= "DM_EXTENSION";
		DM[DM_RESTRICTION]					= "DM_RESTRICTION";
		DM[DM_SUBSTITUTION]					= "DM_SUBSTITUTION";
	}
	
	static String[]		CM = new String[5];																													//--content-modes
	static {
		CM[CM_EMPTY]						= "CM_EMPTY";
		CM[CM_SIMPLE]						= "CM_SIMPLE";
		CM[CM_ELEMENT_ONLY]					= "CM_ELEMENT_ONLY";
		CM[CM_MIXED]						= "CM_MIXED";
	}
	
	static String[]		SV = new String[5];																													//--simple-type-varieties
	static {
		SV[SV_NONE]							= "SV_NONE";
		SV[SV_ATOMIC]						= "SV_ATOMIC";
		SV[SV_UNION]						= "SV_UNION";
		SV[SV_LIST]							= "SV_LIST";
	}
	
	static String[]		SC = new String[4];																													//--simple-type-cardinalities
	static {
		SC[SC_FINITE]						= "SC_FINITE";
		SC[SC_COUNTABLY_INFINITE]			= "SC_COUNTABLY_INFINITE";
		SC[SC_UNCOUNTABLY_INFINITE]			= "SC_UNCOUNTABLY_INFINITE";
	}
	
	static String[]		TT = new String[4];																													//--term-types
	static {
		TT[TT_MODEL_GROUP]					= "TT_MODEL_GROUP";
		TT[TT_WILDCARD]						= "TT_WILDCARD";
		TT[TT_ELEMENT]						= "TT_ELEMENT";
	}
	
	static String[]		CO = new String[4];																													//--compositors
	static {
		CO[CO_SEQUENCE]						= "CO_SEQUENCE";
		CO[CO_CHOICE]						= "CO_CHOICE";
		CO[CO_ALL]							= "CO_ALL";
	}
	
	static String[]		PC = new String[4];																															//--process contents modes
	static {
		PC[PC_STRICT]						= "PC_STRICT";
		PC[PC_SKIP]							= "PC_SKIP";
		PC[PC_LAX]							= "PC_LAX";
	}
	
	static String[]		NC = new String[4];																															//--namespace constraint modes
	static {
		NC[NC_ANY]							= "NC_ANY";
		NC[NC_NOT]							= "NC_NOT";
		NC[NC_SET]							= "NC_SET";
	}
	
	static String[]		VC = new String[4];																															//--valueconstraint modes
	static {
		VC[VC_NONE]							= "VC_NONE";
		VC[VC_DEFAULT]						= "VC_DEFAULT";
		VC[VC_FIXED]						= "VC_FIXED";
	}
	
	static String[]		FACET = new String[16];																														//--facets
	static {
		FACET[FACET_LENGTH]					= "length";
		FACET[FACET_MIN_LENGTH]				= "minLength";
		FACET[FACET_MAX_LENGTH]				= "maxLength";
		FACET[FACET_PATTERN]				= "pattern";
		FACET[FACET_ENUMERATION]			= "enumeration";
		FACET[FACET_WHITESPACE]				= "whiteSpace";
		FACET[FACET_MAX_INCLUSIVE]			= "maxInclusive";
		FACET[FACET_MAX_EXCLUSIVE]			= "maxExclusive";
		FACET[FACET_MIN_INCLUSIVE]			= "minInclusive";
		FACET[FACET_MIN_EXCLUSIVE]			= "minExclusive";
		FACET[FACET_PRECISION]				= "precision";
		FACET[FACET_SCALE]					= "scale";
		FACET[FACET_ENCODING]				= "encoding";
		FACET[FACET_DURATION]				= "duration";
		FACET[FACET_PERIOD]					= "period";
	}
	
	/**
	 * All output goes through this stream, so pointing it elsewhere before dump redirects the
	 * whole listing.
	 */
	static PrintStream	out = System.out;
	/**
	 * Set by the -a flag; when false, types in the XML Schema namespace are left out of the
	 * all-types section.
	 */
	static boolean		dumpAll;
	/**
	 * Set by dump so that the reference tests in dumpTypeRef, dumpAttributeRef and isGlobalElement
	 * can look names up in the schema being printed.
	 */
	static Schema		currentSchema;
	/**
	 * For "-a a.xsd b.xsd", start becomes 1 and length 2, so load reads args[1] and args[2]; with
	 * no arguments only the usage line is printed.
	 */
	public static void main(String[] args)
	throws Exception
	{
		int start = 0;
		int length = args.length;
		if(length == 0) {
			out.println("usage: Dump [-a] schema-file ...");
			return;
		}
		if("-a".equals(args[0])) {
			dumpAll = true;
			start++;
			length--;
		}
		dump(load(args,start,length));
	}
	/**
	 * Parses arrayLength files starting at names[start], so names must hold at least
	 * start+arrayLength entries.
	 */
	public static Schema load(String[] names,int start,int arrayLength)
	throws Exception
	{
		Document[] documents = new Document[arrayLength];
		for(int i = 0; i < documents.length;i++) {
			// The reader is closed in the finally block even when parsing throws, and the
			// exception still propagates to the caller.
			FileReader reader = new FileReader(names[i+start]);
			try {
				documents[i] = ResourceFactory.getXMLResource().parseXML(reader);
			} finally {
				reader.close();
			}
		}
		SchemaLoader loader = SchemaLoaderFactory.newLoader();
		// All parsed documents are loaded together into one Schema, so components in one file can
		// refer to components in another.
		SchemaDocumentLoader docLoader =  SchemaDocumentLoaderFactory.newDocumentArrayLoader(documents);
		Schema schema = loader.loadSchema(docLoader);
		for(int i = 0; i <  documents.length;i++) {
			String tname = documents[i].getDocumentElement().getAttribute("targetNamespace");
			if(tname.length() > 0) {
				schema.getType(tname,"x");
			}
		}
		return schema;
	}
	/**
	 * Prints three top-level sections in a fixed order: all-types, all-elements, all-attributes.
	 * Each section is indented one level inside its opening line and closed at the outer level.
	 */
	public static void dump(Schema schema) throws Exception
	{
		String indent = "";
		currentSchema = schema;
		
		out.println(indent+"(all-types");
			indent = indent(indent);
			
			Iterator types = schema.getAllTypes();
			while(types.hasNext()) {
				Type next = (Type)types.next();
				if(!dumpAll && SchemaImpl.XML_SCHEMA_NS.equals(next.getNamespaceURI())) continue;
				dumpType(indent,next);
			}
			
			indent = outdent(indent);
		out.println(indent+")");
	
		out.println(indent+"(all-elements");
			indent = indent(indent);
			
			Iterator elems = schema.getAllElements();
			while(elems.hasNext()) {
				ElementDeclaration next = (ElementDeclaration)elems.next();
				dumpElement(indent,next);			
			}
			
			indent = outdent(indent);
		out.println(indent+")");
	
		out.println(indent+"(all-attributes");
			indent = indent(indent);
			
			Iterator attrs = schema.getAllAttributes();
			while(attrs.hasNext()) {
				AttributeDeclaration next = (AttributeDeclaration)attrs.next();
				dumpAttribute(indent,next,false);			
			}
			
			indent = outdent(indent);
		out.println(indent+")");
	}
	/**
	 * A type with a non-empty local name that the schema can resolve by namespace and name is
	 * printed only as a short type-ref. An anonymous type, or one the schema does not resolve, is
	 * printed in full at the point of use.
	 */
	static void dumpTypeRef(String indent, Type t)
	{
		if ((t.getLocalName()!=null) && (t.getLocalName().length() > 0) && (currentSchema.getType(t.getNamespaceURI(),t.getLocalName())!=null))
		{
			dumpBuiltinIdentifier(indent, t, "type-ref");
		}
		else
		{
			dumpType(indent, t);
		}
	}
	
	/**
	 * Prints which of the three derivation methods the flags select, always in restriction,
	 * extension, substitution order. For example, restriction and substitution true gives
	 * "(isFinal DM_RESTRICTION DM_SUBSTITUTION)", and all false gives "(isFinal none)".
	 */
	static void dumpDerivationMethods(String indent, String prefix, boolean restriction, boolean extension, boolean substitution)
	{
		String r = "";
		if(restriction) r += (" "+DM[DM_RESTRICTION]);
		if(extension) r += (" "+DM[DM_EXTENSION]);
		if(substitution) r += (" "+DM[DM_SUBSTITUTION]);
		
		if(r.length() == 0) r = " none";
		
		out.println(indent+'('+prefix+r+')');
	}
	
	/**
	 * Prints the common identity and base type, then either the complex-type details (derivation,
	 * finality, content mode, particle, attributes) or the simple-type details (variety,
	 * properties, facets). The indent is raised once for the body and restored before the closing
	 * parenthesis.
	 */
	static void dumpType(String indent, Type type)
	{
		if(type.isComplexType()) {
			out.println(indent+"(complex-type");
		} else {
			out.println(indent+"(simple-type");
		}
			indent = indent(indent);
			
			dumpComponent(indent,type);
			dumpBuiltinIdentifier(indent,type.getBaseType(),"baseType");
			
			if(type.isComplexType()) {
				ComplexType complexType = (ComplexType)type;
				out.println(indent+"(derivationMethod "+DM[complexType.getDerivationMethod()]+")");
				dumpDerivationMethods(indent,"isFinal",complexType.isFinal(DM_RESTRICTION),complexType.isFinal(DM_EXTENSION),complexType.isFinal(DM_SUBSTITUTION));
				dumpDerivationMethods(indent,"isProhibitedSubstitution",complexType.isProhibitedSubstitution(DM_RESTRICTION),complexType.isProhibitedSubstitution(DM_EXTENSION),complexType.isProhibitedSubstitution(DM_SUBSTITUTION));
				out.println(indent+"(abstract "+complexType.isAbstract()+")");
				out.println(indent+"(contentMode "+CM[complexType.getContentMode()]+")");
				// Only simple content carries a separate content type; the particle below is
				// printed whenever it is non-null, regardless of the content mode.
				if(complexType.getContentMode() == CM_SIMPLE)
					dumpTypeRef(indent, complexType.getSimpleContentType());
				Particle particle = complexType.getContentParticle();
				if(particle != null) dumpParticle(indent,particle);
				dumpAttributeGroup(indent,complexType.getAttributes());
			} else {
				SimpleType simpleType = (SimpleType)type;
				out.println(indent+"(variety "+SV[simpleType.getVariety()]+")");
				// SV_NONE and any other variety print nothing extra here; a union prints one
				// memberType entry per member type.
				switch(simpleType.getVariety()) {
					case SV_ATOMIC:
						out.println(indent+"(primitiveType "+simpleType.getPrimitiveTypeDefinition().getLocalName()+")");
						 break;
				 	case SV_LIST:
				 		dumpBuiltinIdentifier(indent,simpleType.getItemTypeDefinition(),"itemType");
				 		break;
					case SV_UNION:
						SimpleType[] itemTypes = simpleType.getMemberTypeDefinitions();
						for(int i = 0; i < itemTypes.length;i++) {
				 			dumpBuiltinIdentifier(indent,itemTypes[i],"memberType");
				 		}
				 		break;
				}
				out.println(indent+"(isOrdered "+simpleType.isOrdered()+")");
				out.println(indent+"(isBounded "+simpleType.isBounded()+")");
				out.println(indent+"(isNumeric "+simpleType.isNumeric()+")");
				out.println(indent+"(cardinality "+SC[simpleType.getCardinality()]+")");
				Iterator facets = simpleType.getFacets();
				// A null facet iterator skips the facets block entirely, while an empty one still
				// prints an empty "(facets" block.
				if(facets != null) {
					out.println(indent+"(facets");
						indent = indent(indent);
							while(facets.hasNext()) {
								Facet facet = (Facet)facets.next();
								out.println(indent+'('+FACET[facet.getType()]+' '+facet.getValue().toString()+(facet.isFixed()?" fixed" :"")+')');
							}
						indent = outdent(indent);
					out.println(indent+")");
				}
			}
			
			indent = outdent(indent);
		out.println(indent+")");
	}
	/**
	 * Same rule as dumpTypeRef, applied to attributes: a named attribute the schema resolves as a
	 * top-level attribute is printed as an attr-ref, and any other attribute is printed in full.
	 */
	static void dumpAttributeRef(String indent, AttributeDeclaration a, boolean required)
	{
		if ((a.getLocalName()!=null) && (a.getLocalName().length() > 0) && (currentSchema.getAttribute(a.getNamespaceURI(),a.getLocalName())!=null))
		{
			dumpBuiltinIdentifier(indent, a, "attr-ref");
		}
		else
		{
			dumpAttribute(indent, a, required);
		}
	}

	/**
	 * The required flag comes from the enclosing attribute group, not from the declaration, so
	 * top-level attributes are dumped with false.
	 */
	static void dumpAttribute(String indent, AttributeDeclaration attrDec,boolean required)
	{
		out.println(indent+"(attribute");
			indent = indent(indent);
			
			out.println(indent+"(required "+required+")");
			dumpComponent(indent,attrDec);
			out.println(indent+"(valueContraintMode "+VC[attrDec.getValueConstraintMode()]+")");
			out.println(indent+"(valueConstraintValue "+attrDec.getValueConstraintValue()+")");
			dumpTypeRef(indent,attrDec.getTypeDefinition());
			
			indent = outdent(indent);
		out.println(indent+")");
	}
	
	/**
	 * Prints each item with its own required flag, then the group's wildcard if there is one; a
	 * null group prints "(attributes null)".
	 */
	static void dumpAttributeGroup(String indent, AttributeGroup attributes)
	{
		if(attributes != null) {
			out.println(indent+"(attributes");
		 		indent = indent(indent);
		 		
		 		for(int i = 0; i < attributes.getLength();i++) {	
					dumpAttributeRef(indent,attributes.getItem(i),attributes.isItemRequired(i));
				}
		 		
		 		Wildcard w = attributes.getWildcard();
		 		if(w != null) dumpWildcard(indent,w);
		 		
		 		indent = outdent(indent);		
			out.println(indent+")");
		} else {
			out.println(indent+"(attributes null)");
		}
	}

	/**
	 * A null component prints "(label null)". A component in the XML Schema namespace prints on
	 * one line as "(label localName)". Any other component gets a nested name/uri block.
	 */
	static void dumpBuiltinIdentifier(String indent,SchemaComponent comp, String label)
	{
		if(comp == null) {
			out.println(indent+'('+label+' '+"null)");
		} else {
			if(SchemaImpl.XML_SCHEMA_NS.equals(comp.getNamespaceURI())) {
				out.println(indent+'('+label+' '+comp.getLocalName()+')');
			} else {
				out.println(indent+'('+label);
					indent = indent(indent);
						dumpIdentifier(indent,comp);
					indent = outdent(indent);
				out.println(indent+")");
			}
		}
	}
	
	static void dumpComponent(String indent,SchemaComponent comp)
	{
		dumpIdentifier(indent,comp);
		// The component type is cast to int to index SS, so it must be one of the SS_ constants.
		out.println(indent+"(componentType "+SS[(int)comp.getComponentType()]+")");
	}
	
	static void dumpIdentifier(String indent, SchemaComponent comp)
	{
		out.println(indent+"(name/uri "+comp.getLocalName()+' '+comp.getNamespaceURI()+")");
	}
	
	static void dumpParticle(String indent, Particle particle)
	{
		out.println(indent+"(particle");
			indent = indent(indent);
			
			out.println(indent+"(minOccurs "+particle.getMinOccurs()+")");
			out.println(indent+"(maxOccurs "+particle.getMaxOccurs()+")");
			Term term = particle.getTerm();
			if(term != null) dumpTerm(indent,term);
			
			indent = outdent(indent);
		out.println(indent+")");
	}
	
	/**
	 * Element terms that are top-level declarations are printed as an element-ref, so a global
	 * element is written out in full only in the all-elements section.
	 */
	static void dumpTerm(String indent, Term term)
	{
		switch(term.getTermType()) {
			case TT_MODEL_GROUP:
				ModelGroup mg = (ModelGroup)term;
				dumpModelGroup(indent,mg);
				break;
			case TT_WILDCARD:
				Wildcard wc = (Wildcard)term;
				dumpWildcard(indent,wc);
				break;
			case TT_ELEMENT:
				ElementDeclaration ed = (ElementDeclaration)term;
				if(isGlobalElement(ed)) dumpBuiltinIdentifier(indent,ed,"element-ref");
				else dumpElement(indent,ed);
				break;
			default:
				out.println(indent+"(unknown-term "+term.getTermType()+")");
				break;
		}
	}
	
	/**
	 * Prints the compositor, then each particle in order; every particle may recurse back through
	 * dumpTerm into nested groups.
	 */
	static void dumpModelGroup(String indent, ModelGroup modelGroup)
	{
		out.println(indent+"(model-group");
			indent = indent(indent);
			
			out.println(indent+"(compositor "+CO[modelGroup.getCompositor()]+")");
		 	out.println(indent+"(particles");
				indent = indent(indent);
		 	
					for(int i = 0; i < modelGroup.getLength();i++) {
						Particle p = modelGroup.getItem(i);
					 	dumpParticle(indent,p);
					}
			
				indent = outdent(indent);
			out.println(indent+")");
		
			indent = outdent(indent);
		out.println(indent+")");
	}
	
	/**
	 * Prints the processContents mode, the namespace constraint mode, the excluded namespace and
	 * each URI in the namespace set, or "(namespaceSet null)" when there is no set.
	 */
	static void dumpWildcard(String indent,Wildcard wildcard)
	{
		if(wildcard == null) {
			Dump.out.println(indent+"(wildcard null)");
		} else {
			Dump.out.println(indent+"(wildcard");
				indent = indent(indent);
				
				Dump.out.println(indent+"(processContentsMode "+PC[wildcard.getProcessContentsMode()]+")");
				Dump.out.println(indent+"(namespaceContraintMode "+NC[wildcard.getNamespaceConstraintMode()]+")");
				Dump.out.println(indent+"(notNamespaceURI "+wildcard.getNotNamespaceURI()+")");
				Set namespaceSet = wildcard.getNamespaceSet();
				if(namespaceSet != null) {
					Dump.out.println(indent+"(namespaceSet");
						indent = indent(indent);
					
							Iterator it = namespaceSet.iterator();
							while(it.hasNext()) {
								Dump.out.println(indent+"(uri "+it.next()+")");
							}
						
						indent = outdent(indent);
					Dump.out.println(indent+")");
				} else {
					Dump.out.println(indent+"(namespaceSet null)");
				}
				
				indent = outdent(indent);
			Dump.out.println(indent+")");
		}
	}
	
	/**
	 * Linear scan of all top-level elements using equals, so each call costs time proportional to
	 * the number of global elements.
	 */
	private static boolean isGlobalElement(ElementDeclaration e)
	{
		Iterator it = currentSchema.getAllElements();
		while(it.hasNext()) {
			if(e.equals(it.next())) return true;
		}
		return false;
	}
	
	static void dumpElement(String indent, ElementDeclaration elDec)
	{
		out.println(indent+"(element");
			indent = indent(indent);
			
			dumpComponent(indent,elDec);
			dumpDerivationMethods(indent,"isDisallowedSubstitution",elDec.isDisallowedSubstitution(DM_RESTRICTION),elDec.isDisallowedSubstitution(DM_EXTENSION),elDec.isDisallowedSubstitution(DM_SUBSTITUTION));
			dumpDerivationMethods(indent,"isSubstitutionGroupExclusion",elDec.isSubstitutionGroupExclusion(DM_RESTRICTION),elDec.isSubstitutionGroupExclusion(DM_EXTENSION),elDec.isSubstitutionGroupExclusion(DM_SUBSTITUTION));
			ElementDeclaration head = elDec.getSubstitutionGroupHead();
			if(head != null) {
				out.println(indent+"(substitutionGroupHead");
					indent = indent(indent);
						dumpIdentifier(indent,head);
					indent = outdent(indent);
				out.println(indent+")");
			}
			Set members = elDec.getSubstitutionGroupMembers();
			// The member set includes the element itself, so the block is skipped only when the
			// set is exactly {self}. For example, {self, A} prints one block listing only A.
			if((members.size() > 1) || (!members.contains(elDec))) {
				out.println(indent+"(substitutionGroupMembers [except self]");
				indent = indent(indent);
					Iterator iter = members.iterator();
					while(iter.hasNext()) {
						ElementDeclaration next = (ElementDeclaration)iter.next();
						// Identity comparison, matching how the set was built, keeps the element
						// out of its own member list.
						if(next != elDec) dumpIdentifier(indent,next);
					}
				indent = outdent(indent);
				out.println(indent+")");
			}
			dumpTypeRef(indent,elDec.getTypeDefinition());
			
			indent = outdent(indent);
		out.println(indent+")");
	}
	
	/**
	 * Each indent call is paired with an outdent; outdent drops the last two characters, so
	 * calling it on a string shorter than two characters throws.
	 */
	static String indent(String indent)
	{
		return indent+"  ";
	}
	
	static String outdent(String indent)
	{
		return indent.substring(0,indent.length()-2);
	}
}
