package com.fentelor.xmlenc;

/**
 * Prints the library version to stdout.
 */
public class Version {
  public static String version = "xmlenc 1.0.0";

  public static void main(String argv[]) {
    System.out.println(version);
  }
}
