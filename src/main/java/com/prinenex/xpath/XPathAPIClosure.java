/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.prinenex.xpath;

class XPathAPIClosure {
}
