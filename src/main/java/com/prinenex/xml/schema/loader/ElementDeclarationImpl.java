/*
 * Holds one element declaration read from an XML Schema DOM element and answers the model queries
 * for it. readDefinition parses the abstract, block and final settings, the local namespace form,
 * the substitution-group head and the type definition. Each declaration keeps its direct
 * substitution members, starting with itself, and readDefinition registers the element with its
 * head. getSubstitutionGroupMembers later expands these links transitively and caches the result.
 */
package com.prinenex.xml.schema.loader;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

class ElementDeclarationImpl
extends SchemaComponentImpl
implements com.prinenex.xml.schema.ElementDeclaration
{
	private TypeImpl 				typeDefinition;
	private boolean					isAbstract;
	/**
	 * Bit mask of DM_ flags parsed from block or blockDefault; the query methods below test it
	 * with a bitwise AND.
	 */
	private short					disallowedSubstitutions;	// DM_RESTRICTION | DM_EXTENSION | DM_SUBSTITUTION
	private short					substitutionGroupExclusions; // DM_EXTENSION | DM_RESTRICTION
	/**
	 * Direct members only: this element plus every element naming it as head.
	 */
	private HashSet					subGroupMembers;
	/**
	 * Lazily built transitive closure of subGroupMembers; stays null until the first
	 * getSubstitutionGroupMembers call.
	 */
	private HashSet					subGroupExpandedMembers;
	private ElementDeclarationImpl			subGroupHead;
	
	ElementDeclarationImpl(org.w3c.dom.Element annotationDecl, String annotationNS, String annotationValue, SchemaImpl schema)
	{
		super(annotationDecl,annotationNS,annotationValue,SS_ELEMENT,schema);
		subGroupMembers = new HashSet();
		subGroupMembers.add(this);
	}
	public com.prinenex.xml.schema.Type getTypeDefinition()
	{
		return typeDefinition;
	}
	public short getTermType()
	{
		return TT_ELEMENT;
	}
	public boolean isAbstract()
	{
		return isAbstract;
	}
	public boolean isDisallowedSubstitution(short derivMethod)
	{
		return (disallowedSubstitutions&derivMethod) != 0;
	}
	public boolean isSubstitutionGroupExclusion(short derivMethod)
	{
		return (substitutionGroupExclusions&derivMethod) != 0;
	}
	public com.prinenex.xml.schema.ElementDeclaration getSubstitutionGroupHead()
	{
		return subGroupHead;
	}
	/**
	 * The result is cached on the first call, so readDefinition must have run on every declaration
	 * beforehand. For example, with H holding {H, A} and A holding {A, B}, expansion collects A
	 * and then B, and H is added back, giving {H, A, B}. When nothing is found, the direct set is
	 * returned as it is.
	 */
	public Set getSubstitutionGroupMembers()
	{
		if(subGroupExpandedMembers == null) {
			expandSubGroupMembers(subGroupMembers.iterator(),this);
			if(subGroupExpandedMembers == null) subGroupExpandedMembers = subGroupMembers;
			else subGroupExpandedMembers.add(this);
		}
		
		return subGroupExpandedMembers;
	}
	/**
	 * Skips except because each member set contains its owner, which would otherwise be added
	 * again and recursed into.
	 */
	void expandSubGroupMembers(Iterator iter,com.prinenex.xml.schema.ElementDeclaration except)
	{
		while(iter.hasNext()) {
			ElementDeclarationImpl that = (ElementDeclarationImpl)iter.next();
			if(that != except) {
				if(subGroupExpandedMembers == null) subGroupExpandedMembers = new HashSet();
				subGroupExpandedMembers.add(that);
				expandSubGroupMembers(that.subGroupMembers.iterator(),that);
			}
		}
	}
	
	void readDefinition()
	{
		// Only the exact string "true" makes the element abstract.
		isAbstract = "true".equals(declaration.getAttribute(ABSTRACT_ATTRIBUTE));
		disallowedSubstitutions = parseDerivationMethods(declaration,BLOCK_ATTRIBUTE,BLOCKDEFAULT_ATTRIBUTE,DM_RESTRICTION|DM_EXTENSION|DM_SUBSTITUTION);
		substitutionGroupExclusions = parseDerivationMethods(declaration,FINAL_ATTRIBUTE,FINALDEFAULT_ATTRIBUTE,DM_RESTRICTION|DM_EXTENSION);
		
		// Non-top-level declarations take the namespace from form, or else from
		// elementFormDefault; an empty or unqualified value clears namespaceURI.
		if(!SchemaImpl.parentIsSchema(declaration)) {
			Attr fa = declaration.getAttributeNode(FORM_ATTRIBUTE);
			String myForm = fa != null ? fa.getValue() : schema.getSchemaAttribute(declaration,ELEMENTFORMDEFAULT_ATTRIBUTE);
			if((myForm.length() == 0) || myForm.equals(UNQUALIFIED)) {
				namespaceURI = null;
			}
		}
		
		String substGroup = declaration.getAttribute(SUBSTITUTIONGROUP_ATTRIBUTE);
		if(substGroup.length() > 0) {
			subGroupHead = schema.getElement(declaration,substGroup);
			subGroupHead.subGroupMembers.add(this);
		}
		
		String local = declaration.getAttribute(TYPE_ATTRIBUTE);
		if(local.length() > 0) {
			typeDefinition = schema.getType(declaration,local);
		} else {
			// Without a type attribute, one leading annotation is skipped. No further child means
			// anyType, and a simpleType or complexType child is built and read in place. Any other
			// child leaves typeDefinition null, and the check below then throws.
			Element next = ops.firstElementChild(declaration);
			if((next != null) && ops.matchName(next,schema.NS_XS,ANNOTATION_ELEMENT)) {
				next = ops.nextElementSibling(next);
			}
			if(next == null) {
				typeDefinition = (TypeImpl)schema.getAnyType();
			} else {
				if(ops.matchName(next,schema.NS_XS,SIMPLETYPE_ELEMENT)) {
					typeDefinition = new SimpleTypeImpl(next,null,null,schema);
					typeDefinition.readDefinition();
				} else {
					if(ops.matchName(next,schema.NS_XS,COMPLEXTYPE_ELEMENT)) {
						typeDefinition = new ComplexTypeImpl(next,null,null,schema);
						typeDefinition.readDefinition();
					}
				}
			}
		}
		
		if(typeDefinition == null) throw new RuntimeException("xxx");
	}
}
