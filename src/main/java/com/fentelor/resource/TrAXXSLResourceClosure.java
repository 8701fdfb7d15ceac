/*
 * Declares an empty package-private class with no members.
 */
package com.fentelor.resource;

class TrAXXSLResourceClosure {
}
