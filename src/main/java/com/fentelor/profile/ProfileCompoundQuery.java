/*
 * Groups queries. appendXMLEncodedForm adds an ems:CompoundQuery element with an optional id, then
 * lets each subquery append its own element inside it, so compound queries can nest within one
 * another.
 */
package com.fentelor.profile;

import com.fentelor.resource.DOMOperations;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ProfileCompoundQuery
extends ProfileQuery
{

    private final static DOMOperations ops = DOMOperations.getInstance();

    Set subqueries;             // ProfileQuery objects

    public ProfileCompoundQuery(String id, Set subqueries) {
        super(id);
        // Elements must be ProfileQuery instances, because they are cast during encoding; the
        // copied HashSet gives the subqueries no fixed output order.
        this.subqueries = new HashSet(subqueries);
    }

    Element appendXMLEncodedForm(Node question) {
        ops.document(question);
        Element cq = ops.appendElementByExpandedName(question,
                            ProfileConstants.NS_EMS, "ems", "CompoundQuery");
        if (id != null)
            ops.setAttributeByExpandedName(cq, null, null, "id", id);
        Iterator it;
        it = subqueries.iterator();
        while (it.hasNext()) {
            ProfileQuery sq = (ProfileQuery) it.next();
            sq.appendXMLEncodedForm(cq);
        }
        return cq;
    }

}
