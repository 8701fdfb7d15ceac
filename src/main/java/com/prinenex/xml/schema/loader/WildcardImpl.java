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
		processContentsMode = 3;
		namespaceConstraintMode = 1;
	}

	// processContents: 1 = strict, 2 = skip, 3 = lax
	private short processContentsMode;
	// namespace constraint: 1 = ##any, 2 = ##other, 3 = explicit list
	private short namespaceConstraintMode;
	private String notNamespaceURI;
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
		return 2;
	}
	
	void readDefinition()
	{
		String attr = declaration.getAttribute("processContents");
		if (attr.equals("skip"))
			processContentsMode = 2;
		else if (attr.equals("lax"))
			processContentsMode = 3;
		else
			processContentsMode = 1;
		
		String targetNamespace = schema.getSchemaAttribute(declaration, "targetNamespace");
		
	
		attr = declaration.getAttribute("namespace");
		if (attr.equals("##any") || attr.length() == 0) {
			namespaceConstraintMode = 1;
		} else if (attr.equals("##other")) {
			namespaceConstraintMode = 2;
			notNamespaceURI = targetNamespace;
		} else {
			namespaceConstraintMode = 3;
			namespaceSet = new HashSet();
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
			case 1:
				return;
			
			case 3:
				namespaceSet.retainAll(other.namespaceSet);
				return;
						
			case 2:
				if (notNamespaceURI.equals(other.notNamespaceURI))
					return;
				error(null, "cannot intersect two ##other namespaces: " + 
					   notNamespaceURI + " " + other.notNamespaceURI);
						
	
			}

		}

		if (other.namespaceConstraintMode == 1)
			return;
		
			
			
		if (namespaceConstraintMode == 1) {
			namespaceConstraintMode = other.namespaceConstraintMode;
			notNamespaceURI = other.notNamespaceURI;
			namespaceSet = (other.namespaceSet == null) ? null : new HashSet(other.namespaceSet);
		} else if ((namespaceConstraintMode == 3) && (other.namespaceConstraintMode == 2)) {	
			namespaceSet.remove(other.notNamespaceURI);
		} else if ((other.namespaceConstraintMode == 3) && (namespaceConstraintMode == 2)) {
			namespaceConstraintMode = 3;
			namespaceSet = new HashSet();
			namespaceSet.addAll(other.namespaceSet);
			namespaceSet.remove(notNamespaceURI);
			notNamespaceURI = null;
		} else
			error(null, "cannot intersect namespace constraints: " + namespaceConstraintMode + " " + other.namespaceConstraintMode);
	}
	
	
}
