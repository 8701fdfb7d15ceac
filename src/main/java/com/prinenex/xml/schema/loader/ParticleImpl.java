/*
 * Reads a particle's occurrence bounds and its term from a schema element. minOccurs and maxOccurs
 * default to 1, "unbounded" becomes -1, and the term is a referenced group's term, an element
 * declaration, a nested model group or a wildcard, depending on the element's name. The
 * four-argument constructor builds a particle directly with no element.
 */
package com.prinenex.xml.schema.loader;

import com.prinenex.xml.schema.Particle;
import com.prinenex.xml.schema.Term;

import org.w3c.dom.Element;

class ParticleImpl extends SchemaComponentBase implements Particle {

    ParticleImpl(Element declaration,SchemaImpl schema) {

        super(declaration,schema) ;
    }

    ParticleImpl(SchemaImpl schema,int min,int max,Term term) {

        super((Element) null,schema) ;
        this.minOccurs = min ;
        this.maxOccurs = max ;
        this.term = term ;
    }

    public Term getTerm() {

        if (term != null);

        return term;
    }

    public int getMinOccurs() {

        return minOccurs ;
    }

    public int getMaxOccurs() {

        return maxOccurs ;
    }

    void readDefinition() {

        Element e = declaration ;
        String attr = e.getAttribute("minOccurs") ;

        if (attr.length() == 0)
            minOccurs = 1 ;
        else
            minOccurs = Integer.parseInt(attr) ;

        attr = e.getAttribute("maxOccurs") ;

        if (attr.length() == 0)
            maxOccurs = 1 ;
        else if (attr.equals("unbounded"))
            maxOccurs = -1 ;
        else
            maxOccurs = Integer.parseInt(attr) ;

        String name = ops.getLocalName(e) ;
        String ref = e.getAttribute("ref") ;

        // A group without a ref is defined inline: the code steps to its first non-annotation
        // child and dispatches on that child's name instead.
        if (name.equals("group") && ref.length() == 0) {
            e = ops.firstElementChild(e) ;

            if (e != null && ops.matchName(e,schema.NS_XS,"annotation"))
                e = ops.nextElementSibling(e) ;

            name = ops.getLocalName(e) ;
        }

        if (name.equals("group")) {
            // A referenced group takes the term of the particle the schema returns for the ref.
            term = schema.getGroupParticle(e,ref).getTerm();
        }

        else if (name.equals("element")) {
            // The ref is read again because e may now be the inner child of an inline group.
            ref = e.getAttribute("ref") ;

            ElementDeclarationImpl elem ;

            if (ref.length() > 0)
                elem = schema.getElement(e,ref) ;
            else {
                // A local declaration is read at once, with null name and namespace passed to its
                // constructor.
                elem = new ElementDeclarationImpl(e,(String) null,
                                                   (String) null,schema) ;

                elem.readDefinition() ;
            }

            term = elem ;
        }

        else if (name.equals("choice") || name.equals("sequence")
                 || name.equals("all")) {
            // The nested group reads its own child particles, so nesting is handled by recursion.
            ModelGroupImpl group = new ModelGroupImpl(e,schema) ;

            group.readDefinition() ;
            term = group ;
        }

        else if (name.equals("any")) {
            WildcardImpl any = new WildcardImpl(e,schema) ;

            any.readDefinition() ;
            term = any ;
        }
    }

    // readDefinition() handles these
    private Term term ;

    private int minOccurs ;

    private int maxOccurs ;
}
