package com.fentelor.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.StringTokenizer;

/**
 * A simple utility class for debugging
 */
public class Debug {
  private static PrintStream stream = null;

  public static int OFF    =  0;
  public static int LOW    =  1;
  public static int MEDIUM =  2;
  public static int HIGH   =  3;
  public static int ALL    =  4;

  private static int level = OFF;

  // Set stream to send debug messages
  public static void setPrintStream(PrintStream s) {
    stream = s;
  }

  // Set level so that only messages at or below s will be sent to the stream
  public static void setLevel(int s) {
    level = s;
  }

  // Return the current level
  public static int getLevel() {
    return level;
  }

  // Output a message with the given level.  This method will look up the stack trace
  // to determine the source of the message, but only if debugging really is turned on.
  public static void out(String s, int level) {
    if (Debug.level < level || Debug.stream == null) return;
    String module = lookupModule();
    stream.println("["+level+"/"+module+"] " + s);
  }

  // Lookup the calling stack trace to determine the module.  The module name corresponds
  // to the particular packages.
  private static String lookupModule() {
    // print a stack trace and parse it to find the caller.
    ByteArrayOutputStream bs = new ByteArrayOutputStream();
    new Exception("MyException").printStackTrace(new PrintStream(bs));
    String s = bs.toString();
    StringTokenizer st = new StringTokenizer(s);
    // should be 7 tokens away to get the package.class of where we are coming from...
    for (int i=0;i<7;i++) { st.nextToken(); }
    s = st.nextToken();
    if (s.indexOf("c14n") != -1) return "c14n";
    if (s.indexOf("xkms") != -1) return "xkms";
    if (s.indexOf("xmlsig") != -1) return "xsig";
    if (s.indexOf("xmlenc") != -1) return "xenc";
    if (s.indexOf("util") != -1) return "util";
    return "none";
    
  }
}
