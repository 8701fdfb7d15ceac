package com.prinenex.xml.schema.loader;

import com.prinenex.xml.schema.SchemaComponent;

import java.util.StringTokenizer;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

public abstract class SchemaComponentImpl extends SchemaComponentBase
                                           implements SchemaComponent {

    SchemaComponentImpl(Element declaration,String namespaceURI,
                         String localName,short componentType,SchemaImpl schema) {

        super(declaration,schema) ;

        if (declaration != null) {

            if (localName == null)
                localName = declaration.getAttribute("name") ;

            if (namespaceURI == null)
                namespaceURI = schema.getSchemaAttribute(declaration,
                                                          "targetNamespace") ;
        }

        if (localName != null && localName.length() == 0)
            localName = null ;

        if (namespaceURI != null && namespaceURI.length() == 0)
            namespaceURI = null ;

        this.localName = localName ;
        this.namespaceURI = namespaceURI ;
        this.componentType = componentType ;
    }

    public String getLocalName() {

        return localName ;
    }

    public String getNamespaceURI() {

        return namespaceURI ;
    }

    public short getComponentType() {

        return componentType ;
    }

    /** Returns a boolean value indicating whether this component has the given
     * name/namespace pair.
     */
    boolean nameEquals(SchemaComponentImpl other) {

        return localName.equals(other.localName)
                && (namespaceURI == other.namespaceURI
                    || (namespaceURI != null
                        && namespaceURI.equals(other.namespaceURI))) ;
    }

    /** Returns a combination of derivation values in this element's
     * declaration.  The algorithm to read the transmission is as follows: If
     * "#all" is the method fetched, allowed methods are returned.  Else, all
     * non-matching methods are removed from the transmission and returned.
     */
    short parseDerivationMethods(Element e,String attrName,
                                  String defaultAttrName,int allowedMethods) {

        Attr node = e.getAttributeNode(attrName) ;
        String attr = node != null ? node.getValue() :
                          schema.getSchemaAttribute(e,defaultAttrName) ;

        if (attr.length() == 0)
            return 0 ;

        if (attr.equals("#all"))
            return (short) allowedMethods ;

        short methods = 0 ;
        StringTokenizer tokens = new StringTokenizer(attr) ;

        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken() ;

            if (token.equals("extension"))
                methods |= DM_EXTENSION ;

            else if (token.equals("restriction"))
                methods |= DM_RESTRICTION ;

            else if (token.equals("substitution"))
                methods |= DM_SUBSTITUTION ;
        }

        return (short) (methods & allowedMethods) ;
    }

    protected String localName ; // invariant: localName is not empty
    protected String namespaceURI ; // invariant: namespaceURI is not empty
    protected short componentType ;
}
