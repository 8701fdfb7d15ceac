/*
 * Reports this component's version as one fixed string, built once from a name and three numbers;
 * main prints it.
 */
package com.fentelor.profile.business;

/**
 * Prints out version information.
 */
public class Version implements com.fentelor.Version
{
  private static final String COMPONENT = "bizinfo_client";
  private static final int MAJOR = 1;
  private static final int MINOR = 0;
  private static final int PATCH = 0;
  /**
   * The String on the left makes each '.' append as text, giving "bizinfo_client 1.0.0".
   */
  private static final String VERSION =
    COMPONENT + " " + MAJOR + '.' + MINOR + '.' + PATCH;

  public String getVersion()
  {
    return VERSION;
  }

  /** Prints out version string */
  public static void main(String[] argv)
  {
    System.out.println(new Version().getVersion());
  }
}
