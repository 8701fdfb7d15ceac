/*
 * Parses an EMS Dictionary or Profile element into a read-only map. Each ems:Attribute child
 * becomes a ProfileAttribute keyed by its name, and other children are skipped. The Type tag
 * records which of the two elements was read.
 */
package com.fentelor.profile;

import com.fentelor.resource.DOMOperations;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/** A representation of the Dictionary or Profile element from
 *  the EMS schema.
 *
 *
 */
public class ProfileAttributeData
extends ProfileAzData {

    /**
     * The private constructor makes DICTIONARY and PROFILE the only instances, so they can be
     * compared with ==.
     */
    static public class Type {
        private String name;
        private Type (String name) { this.name = name; }
        public String toString () { return name; }
    }

    public final static Type DICTIONARY = new Type("Dictionary");
    public final static Type PROFILE = new Type("Profile");

    private final static DOMOperations ops = DOMOperations.getInstance();

    Map attributes = new HashMap();
    Type type;

    ProfileAttributeData(Element attrData, Type type) {
        // The superclass turns the empty string that getAttribute gives for a missing id into
        // null.
        super(attrData.getAttribute("id"));
        this.type = type;
        if (type == null)
            throw new NullPointerException("type is null");
        for (Element attr = ops.firstElementChild(attrData); attr != null;
                     attr = ops.nextElementSibling(attr))
        {
            if (ops.matchName(attr, ProfileConstants.NS_EMS, "Attribute")) {
                ProfileAttribute attribute = new ProfileAttribute(attr);
                // If two attributes share a name, the later one replaces the earlier in the map.
                attributes.put(attribute.getName(), attribute);
            }
        }
        // Wrapping comes after the loop so the HashMap can still be filled; after this, put on the
        // map returned by getAttributes throws UnsupportedOperationException.
        attributes = Collections.unmodifiableMap(attributes);
    }

    /** get the Map of all Attributes in this Dictionary.
     *
     *  @return a map from String to ProfileAttribute.
     */
    public Map getAttributes () { return attributes; }

    public Type getType () { return type; }

    public String toString () {
        return "[" + type
            + ((id == null) ? "" : " id='" + id + "'")
            + ": " + attributes.entrySet().toString() + "]";
    }

}
