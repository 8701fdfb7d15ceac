package com.fentelor.xkms.client;

/**
 * Version information class
 */
public class Version implements com.fentelor.Version
{
	private static String VERSION = "xkms_client 1.0.1";

	/**
	 * public java.lang.String getVersion()
	 * @return a string of the current version 
	 */
	public String getVersion()
	{
		return VERSION;
	}

	/**
	 * public static void main()
	 * Prints out the internal version string.
	 */
	public static void main(String [] argv)
	{
		System.out.println(new Version().getVersion());
	}

}
