/*
 * Builds a wildcard term from a declaration element's processContents and namespace attributes,
 * and narrows its namespace constraint in place by intersecting it with another wildcard. The
 * constraint is held in one of three modes: any namespace, every namespace but one URI, or an
 * explicit set of URIs in which null stands for no namespace. readDefinition fills the fields from
 * the DOM element, and intersectNamespaceConstraint then changes them.
 */
package com.prinenex.xml.schema.loader;

import com.prinenex.xml.schema.Term;
import com.prinenex.xml.schema.Wildcard;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

class WildcardImpl extends SchemaComponentBase implements Wildcard, Term
{
	WildcardImpl(Element declaration, SchemaImpl schema)
	{
		super(declaration, schema);
	}
	
	WildcardImpl(SchemaImpl schema)
	{
		super(null, schema);
		// lax processing, any namespace
		processContentsMode = PC_LAX;
		namespaceConstraintMode = NC_ANY;
	}

	private short processContentsMode;
	private short namespaceConstraintMode;
	/**
	 * Set only in the all-but-one mode; the one URI that is excluded.
	 */
	private String notNamespaceURI;
	/**
	 * Set only in explicit-set mode; holds namespace URIs, with null for unqualified names.
	 */
	private HashSet namespaceSet;
	

	public short getProcessContentsMode()
	{
		return processContentsMode;
	}

	public short getNamespaceConstraintMode()
	{
		return namespaceConstraintMode;
	}

	public String getNotNamespaceURI()
	{
		return notNamespaceURI;
	}


	public Set getNamespaceSet()
	{
		return namespaceSet;
	}

	public short getTermType()
	{
		return TT_WILDCARD;
	}
	
	void readDefinition()
	{
		String attr = declaration.getAttribute("processContents");
		// An absent attribute reads as an empty string under DOM, so it, like any value other than
		// skip or lax, gives strict.
		if (attr.equals("skip"))
			processContentsMode = PC_SKIP;
		else if (attr.equals("lax"))
			processContentsMode = PC_LAX;
		else
			processContentsMode = PC_STRICT;
		
		// Looked up once because both ##other and ##targetNamespace below resolve to it.
		String targetNamespace = schema.getSchemaAttribute(declaration, "targetNamespace");
		
	
		attr = declaration.getAttribute("namespace");
		// A missing namespace attribute behaves like ##any.
		if (attr.equals("##any") || attr.length() == 0) {
			namespaceConstraintMode = NC_ANY;
		} else if (attr.equals("##other")) {
			namespaceConstraintMode = NC_NOT;
			notNamespaceURI = targetNamespace;
		} else {
			namespaceConstraintMode = NC_SET;
			namespaceSet = new HashSet();
			// The list is whitespace-separated; for example "##targetNamespace ##local" with
			// target namespace T yields the set {T, null}.
			StringTokenizer tokens = new StringTokenizer(attr, " \t\n\r");
			while (tokens.hasMoreTokens()) {
				String uri = tokens.nextToken();
				if (uri.equals("##targetNamespace"))
					uri = targetNamespace;
				else if (uri.equals("##local"))
					uri = null;
				
				namespaceSet.add(uri);
			}
		}
	

	}
	

	void intersectNamespaceConstraint(Wildcard otherWildcard)
	{
		WildcardImpl other = (WildcardImpl)otherWildcard;
		
		if (namespaceConstraintMode == other.namespaceConstraintMode) {
			switch (namespaceConstraintMode) {
			case NC_ANY:
				return;
			
			case NC_SET:
				// Keeps only the URIs both sets share, changing this wildcard's own set.
				namespaceSet.retainAll(other.namespaceSet);
				return;
						
			case NC_NOT:
				if (notNamespaceURI.equals(other.notNamespaceURI))
					return;
				error(null, "cannot intersect two ##other namespaces: " + 
					   notNamespaceURI + " " + other.notNamespaceURI);
						
	
			}

		}

		// Intersecting with any namespace leaves this constraint as it is.
		if (other.namespaceConstraintMode == NC_ANY)
			return;
		
			
			
		if (namespaceConstraintMode == NC_ANY) {
			namespaceConstraintMode = other.namespaceConstraintMode;
			notNamespaceURI = other.notNamespaceURI;
			// Copies the other set so later narrowing of this wildcard leaves the other one
			// untouched.
			namespaceSet = (other.namespaceSet == null) ? null : new HashSet(other.namespaceSet);
		} else if ((namespaceConstraintMode == NC_SET) && (other.namespaceConstraintMode == NC_NOT)) {	
			// Set minus the excluded URI; for example {a, b} with not-a gives {b}, and the mode
			// stays explicit set.
			namespaceSet.remove(other.notNamespaceURI);
		} else if ((other.namespaceConstraintMode == NC_SET) && (namespaceConstraintMode == NC_NOT)) {
			// The reverse pairing turns this wildcard into a set: the other's URIs minus this
			// one's excluded URI, with the excluded-URI field cleared.
			namespaceConstraintMode = NC_SET;
			namespaceSet = new HashSet();
			namespaceSet.addAll(other.namespaceSet);
			namespaceSet.remove(notNamespaceURI);
			notNamespaceURI = null;
		} else
			error(null, "cannot intersect namespace constraints: " + namespaceConstraintMode + " " + other.namespaceConstraintMode);
	}
	
	
}
