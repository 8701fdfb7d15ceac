/*
 * Base of the AzData payload types. newInstance picks a subclass from the element's EMS name, and
 * the constructor stores an id in which empty means absent.
 */
package com.fentelor.profile;

import com.fentelor.resource.DOMOperations;

import org.w3c.dom.Element;

/** A representation of AzData element from
 *  the EMS schema.
 *
 *  @see #newInstance(Element)
 */
public abstract class ProfileAzData {

    String id;

    private final static DOMOperations ops = DOMOperations.getInstance();

    ProfileAzData (String id) {
        // An empty id, as DOM getAttribute returns for a missing attribute, is stored as null, so
        // getID and the toString methods treat it as absent.
        if ("".equals(id))
            id = null;
        this.id = id;
    }

    public String getID () { return id; }

    static ProfileAzData newInstance (Element elt) {
        if (ops.matchName(elt, ProfileConstants.NS_EMS, "Profile"))
            return new ProfileAttributeData(elt,
                ProfileAttributeData.PROFILE);
        else if (ops.matchName(elt, ProfileConstants.NS_EMS, "CompoundData"))
            return new ProfileCompoundData(elt);
        else if (ops.matchName(elt, ProfileConstants.NS_EMS, "Dictionary"))
            return new ProfileAttributeData(elt,
                ProfileAttributeData.DICTIONARY);
        // An element that matches none of Profile, CompoundData or Dictionary in the EMS namespace
        // is rejected, with its tag name in the message.
        throw new IllegalArgumentException("Unrecognized AzData element "
                + elt.getTagName());
    }

}
