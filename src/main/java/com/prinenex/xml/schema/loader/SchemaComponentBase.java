/*
 * Common base for schema components. It holds the declaring element, the owning schema and a
 * read-once flag. The error overloads use the declaration when no node is given and forward to the
 * schema. resolve runs readDefinition at most once.
 */
package com.prinenex.xml.schema.loader;

import com.prinenex.xml.schema.DOMOperations;
import com.prinenex.xml.schema.SchemaConstants;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class SchemaComponentBase implements SchemaConstants {

    SchemaComponentBase(Element declaration,SchemaImpl schema) {

        this.declaration = declaration ;
        this.schema = schema ;

        // A component built without an element counts as already read, so resolve never calls
        // readDefinition for it.
        hasBeenRead = declaration == null ;
    }

    void error(String rule, Throwable e, Node node, String attr, String attrNS) {

        if (node == null)
            node = declaration ;

        schema.error(rule,e,node,attr,attrNS) ;
    }

    void error(String rule, String s, Node node, String attr, String attrNS) {

        if (node == null)
            node = declaration ;

        schema.error(rule,s,node,attr,attrNS) ;
    }

    void error(String rule, String s, Node node, String attr) {

        error(rule,s,node,attr,(String) null) ;
    }

    void error(String rule, String s, Node node) {

        error(rule,s,node,(String) null,(String) null) ;
    }

    void error(String rule, String s) {

        error(rule,s,(Node) null,(String) null,(String) null) ;
    }

    /* To be called by clients.  Guarded by a boolean flag...
     */
    void resolve() {

        if (!hasBeenRead) {
            // The flag is set before reading, so a resolve call reached again while reading
            // returns without reading a second time.
            hasBeenRead = true ;
            readDefinition() ;
        }
    }

    /* Read and parse the schema definition in the DOM document and set up
     * internal references.
     */
    abstract void readDefinition() ;

    protected Element declaration ;
    protected SchemaImpl schema ;
    protected boolean hasBeenRead ;

    /**
     * Every component shares one DOMOperations instance.
     */
    static DOMOperations ops = DOMOperations.getInstance() ;
}
