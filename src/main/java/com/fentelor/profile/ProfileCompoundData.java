/*
 * Parses an EMS CompoundData element. newInstance turns each child element into a ProfileAzData,
 * and nested CompoundData comes back through this constructor. The results are stored by id in a
 * read-only map.
 */
package com.fentelor.profile;

import com.fentelor.resource.DOMOperations;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/** A representation of CompoundData element from
 *  the EMS schema.
 *
 *
 */
public class ProfileCompoundData
extends ProfileAzData {

    private final static DOMOperations ops = DOMOperations.getInstance();

    Map components = new HashMap();     // component id -> ProfileAzData

    ProfileCompoundData(Element attrData) {
        super(attrData.getAttribute("id"));
        for (Element attr = ops.firstElementChild(attrData); attr != null;
                 attr = ops.nextElementSibling(attr))
        {
            // Every child must be a recognised AzData element, or newInstance throws and the whole
            // parse fails.
            ProfileAzData component = ProfileAzData.newInstance(attr);
            // Children without an id all share the null key, so only the last of them is kept.
            components.put(component.getID(), component);
        }
        components = Collections.unmodifiableMap(components);
    }

    public Map getComponents () { return components; }

    public String toString () {
        String cn = getClass().getName();
        // Strips the package, so "com.fentelor.profile.ProfileCompoundData" becomes
        // "ProfileCompoundData".
        cn = cn.substring(cn.lastIndexOf('.') + 1);
        return "[" + cn
            + ((id == null) ? "" : " id='" + id + "'")
            + ": " + components.toString() + "]";
    }

}
