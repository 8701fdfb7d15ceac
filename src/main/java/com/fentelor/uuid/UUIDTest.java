package com.fentelor.uuid;

/**
   Testing Class for UUID generator
 */

public class UUIDTest {
  public static void main(String[] argv) {
    final int ITERATIONS = 500;
    UUID[] a = new UUID[ITERATIONS];
    for (int i=0; i< ITERATIONS; i++) {
      a[i] = UUID.generate();
    }
    // Print the generated ids
    for (int i=0; i< ITERATIONS; i++) {
      System.out.println(a[i]);
      }
  }
}
