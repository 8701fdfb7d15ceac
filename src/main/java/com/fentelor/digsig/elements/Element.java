package com.fentelor.digsig.elements;

/**
 *  Element allows the canonicalizer (XCanonicalize) to work (as
 *  directly as possible) on a DOM, without converting it to an external
 *  format (and without needing W3C DOM interface support in the XCanonicalized
 *  elements. For the time being, this is a marker interface.
 *
 *  An element, in the DSIG world is a defined set of XML text, which
 *  is canonicalized and will either be signed, or will contain a signature.
 *
 *  As such, the required set of elements will be implemented
 *  as classes derived from this common base.
 *
 */
public interface Element {
}
