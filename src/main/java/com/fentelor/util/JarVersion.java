/*
 * Reads jar_version.properties from the root of the classpath and returns its jar_version entry;
 * main prints that value. A missing or unreadable resource becomes an unchecked
 * MissingResourceException.
 */
package com.fentelor.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.MissingResourceException;
import java.util.Properties;

/**
Outputs the version value from Java Properties file 'jar_version.properties'
**/

public class JarVersion
{

    private static final String resourceName = "/jar_version.properties";
    private static final String propertyName = "jar_version";

    public static void main(String[] argv)
    {
        System.out.println(getVersion());
    }

    public static String getVersion()
    {
        // Returns null if the file loads but has no jar_version key.
        return getPropertyResource().getProperty(propertyName);
    }

    private static Properties getPropertyResource()
    {
        Properties result = new Properties();
        try {
            InputStream resourceStream =
                JarVersion.class.getResourceAsStream(resourceName);
            // getResourceAsStream gives null rather than throwing when the resource is absent.
            if (resourceStream == null) {
                throw new MissingResourceException(resourceName, null, resourceName);
            }
            try {
                result.load(resourceStream);
            } finally {
                resourceStream.close();
            }
            return result;
        }
        catch(IOException e) {
            // Read failures are turned into the same unchecked exception, so callers handle no
            // checked IOException.
            throw new MissingResourceException(resourceName, null, resourceName);
        }
    }
}
