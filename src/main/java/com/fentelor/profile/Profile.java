/*
 * Wraps a subclass-supplied map from attribute name to ProfileAttribute; getAttribute casts the
 * looked-up value, and getAttributeMap returns that same map.
 */
package com.fentelor.profile;

import java.util.Map;

/** An abstract profile representation
 *
 */
public abstract class Profile {

    private Map attributes;

    protected Profile (Map underlyingAttributes) {
        attributes = underlyingAttributes;
    }

    public ProfileAttribute getAttribute (String name) {
        return (ProfileAttribute) attributes.get(name);
    }

    public Map getAttributeMap () {
        return attributes;
    }


}
