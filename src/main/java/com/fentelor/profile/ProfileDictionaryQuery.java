/*
 * Asks for the dictionary: appendXMLEncodedForm appends a childless ems:DictionaryQuery element
 * under the given node and returns it, without an id attribute.
 */
package com.fentelor.profile;

import com.fentelor.resource.DOMOperations;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ProfileDictionaryQuery
extends ProfileQuery
{

    private final static DOMOperations ops = DOMOperations.getInstance();

    public ProfileDictionaryQuery(String id) {
        super(id);
    }

    Element appendXMLEncodedForm(Node question) {
        ops.document(question);
        return ops.appendElementByExpandedName(question, ProfileConstants.NS_EMS,
                                     "ems", "DictionaryQuery");
    }

}
