/*
 * Encodes an EMS ComplexQuery. appendXMLEncodedForm adds an ems:ComplexQuery element with an
 * optional id, an ems:Parameters section holding one ems:Attribute per name/value pair, and an
 * ems:Respond section listing the attribute names wanted back. Each parameter pair is written
 * through ProfileAttribute, so it uses that class's Name/Value encoding.
 */
package com.fentelor.profile;

import com.fentelor.resource.DOMOperations;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** ProfileComplexQuery implements the EMS:ComplexQuery element type.
 *
 *  The set of attribute names passed to the constructor specifies
 *  the attributes to be returned in the result.
 *
 */
public class ProfileComplexQuery
extends ProfileQuery
{

    private final static DOMOperations ops = DOMOperations.getInstance();

    Map values;             // String attr name to String.
    Set fields;                         // String attribute names

    public ProfileComplexQuery(String id, Map values, Set attributeNames) {
        super(id);
        // Both collections are copied, so later caller changes do not affect the encoding; keys,
        // values and names must be Strings or the casts below fail.
        this.values = new HashMap(values);
        this.fields = new HashSet(attributeNames);
    }

    Element appendXMLEncodedForm(Node question) {
        Document doc = ops.document(question);
        Element cq = ops.appendElementByExpandedName(question,
                              ProfileConstants.NS_EMS, "ems", "ComplexQuery");
        if (id != null)
            ops.setAttributeByExpandedName(cq, null, null, "id", id);
        // Parameters is appended even when the map is empty, giving an element with no children.
        Element param = ops.appendElementByExpandedName(cq,
            ProfileConstants.NS_EMS, "ems", "Parameters");
        Iterator it;
        it = values.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            // The two-argument constructor leaves description, type and error null, so only Name
            // and Value are written; a null key throws IllegalArgumentException, while a null
            // value only leaves out Value.
            ProfileAttribute attr = new ProfileAttribute(key, value);
            attr.appendXMLEncodedForm(param);
        }
        // The appends fix the order: Parameters comes first, then Respond.
        Element respond = ops.appendElementByExpandedName(cq,
                            ProfileConstants.NS_EMS, "ems", "Respond");
        it = fields.iterator();
        while (it.hasNext()) {
            String field = (String) it.next();
            Element aname =
                ops.appendElementByExpandedName(respond, ProfileConstants.NS_EMS,
                                        "ems", "AttributeName");
            aname.appendChild(doc.createTextNode(field));
        }
        return cq;
    }

}
