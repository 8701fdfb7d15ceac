/*
 * Represents a sequence, choice or all group. readDefinition sets the compositor from the
 * element's name and builds a particle for each child element after an optional leading
 * annotation. A group created from a compositor alone has no element and is filled through
 * addItem.
 */
package com.prinenex.xml.schema.loader;

import com.prinenex.xml.schema.ModelGroup;
import com.prinenex.xml.schema.Particle;

import java.util.ArrayList;

import org.w3c.dom.Element;

class ModelGroupImpl extends SchemaComponentBase implements ModelGroup {

    ModelGroupImpl(Element declaration,SchemaImpl schema) {

        super(declaration,schema) ;
    }

    ModelGroupImpl(SchemaImpl schema,short newCompositor) {

        this((Element) null,schema) ;
        compositor = newCompositor ;
    }

    public short getTermType() {

        return TT_MODEL_GROUP ;
    }

    public  short getCompositor() {

        return compositor ;
    }

    public int getLength() {

        return particles.size() ;
    }

    public Particle getItem(int index) {

        return (Particle) particles.get(index) ;
    }

    void addItem(Particle part) {

        particles.add(part) ;
    }

    void readDefinition() {

        // If the element is none of sequence, choice or all, the compositor keeps its default of
        // 0.
        if (ops.matchName(declaration,schema.NS_XS,"sequence"))
            compositor = CO_SEQUENCE ;

        else if (ops.matchName(declaration,schema.NS_XS,"choice"))
            compositor = CO_CHOICE ;

        else if (ops.matchName(declaration,schema.NS_XS,"all"))
            compositor = CO_ALL ;

        Element e = ops.firstElementChild(declaration) ;

        // Only the first child is checked for an annotation.
        if (e != null && ops.matchName(e,schema.NS_XS,"annotation"))
            e = ops.nextElementSibling(e) ;

        while (e != null) {
            ParticleImpl part = new ParticleImpl(e,schema) ;

            part.readDefinition() ;

            // A particle with both bounds at 0 can never occur, so it is dropped; an unbounded
            // maximum of -1 is kept.
            if (part.getMinOccurs() != 0 || part.getMaxOccurs() != 0)
                particles.add(part) ;

            e = ops.nextElementSibling(e) ;
        }
    }

    private short compositor ;
    private ArrayList particles = new ArrayList() ;
}
