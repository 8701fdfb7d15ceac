/*
 * Encodes a request for named attributes. appendXMLEncodedForm adds an ems:ProfileQuery element
 * under the given node, sets an id attribute when one was given, and adds one ems:AttributeName
 * text child per name.
 */
package com.fentelor.profile;

import com.fentelor.resource.DOMOperations;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ProfileAttributeQuery
extends ProfileQuery
{

    private final static DOMOperations ops = DOMOperations.getInstance();

    Set fields;                         // String attribute names

    public ProfileAttributeQuery(String id, Set fields) {
        super(id);
        // Copying the set means later changes by the caller do not alter the query; elements must
        // be Strings or the cast during encoding fails.
        this.fields = new HashSet(fields);
    }

    Element appendXMLEncodedForm(Node question) {
        Document doc = ops.document(question);
        Element pq = ops.appendElementByExpandedName(question,
                            ProfileConstants.NS_EMS, "ems", "ProfileQuery");
        if (id != null)
            ops.setAttributeByExpandedName(pq, null, null, "id", id);
        Iterator it;
        // HashSet order is unspecified, so the AttributeName children can come out in any order.
        it = fields.iterator();
        while (it.hasNext()) {
            String field = (String) it.next();
            Element aname =
                ops.appendElementByExpandedName(pq, ProfileConstants.NS_EMS, "ems",
                            "AttributeName");
            aname.appendChild(doc.createTextNode(field));
        }
        return pq;
    }


}
