package com.fentelor.profile;

import java.util.Map;

/** An abstract profile representation
 *
 */
public abstract class Profile {

    protected Profile (Map underlyingAttributes) {
    }

    public ProfileAttribute getAttribute (String name) {
        return null;
    }

    public Map getAttributeMap () {
        return null;
    }


}
