package com.fentelor.xmlsig;

/**
 *
 * Utility class to hold the version.
 *
 */
public class Version {
    
    public static String version = "xmlsig 1.0.1";

    public static void main(String [] argv) {
	System.out.println(version);
    }
}
