package com.fentelor;

/**
 * Gives access to the version of a module.
 *
 * This interface should be implemented by any class that can provide its
 * version information.
 */
public interface Version {

    /**
     * Returns the version for the module.
     *
     * @return the version information for the given package.
     */
    String getVersion();
}
