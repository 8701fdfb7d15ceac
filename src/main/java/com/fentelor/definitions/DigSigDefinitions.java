/*
 * Holds the string constants for XML Signature attribute names, element names and namespace URIs,
 * which the signature element classes use both to find nodes when reading and to name nodes when
 * building.
 */
package com.fentelor.definitions;

/**
 *  Definitions for dealing strictly with XML DSIG constants (as opposed to XKMS)
 *
 */

public interface DigSigDefinitions {
  /**
   * Carries the URI that selects the canonicalization, digest, signature or transform algorithm.
   */
  public static final String ATTR_ALGORITHM = "Algorithm";
  public static final String ATTR_ID = "Id";
  /**
   * On a Reference this holds the id passed to addReference, with a '#' added in front when it is
   * non-empty: "body" becomes "#body", and "" stays "".
   */
  public static final String ATTR_URI = "URI";
  public static final String ATTR_XMLNS= "xmlns";

  public static final String TAG_CANONICALIZATIONMETHOD = "CanonicalizationMethod";
  public static final String TAG_DIGESTMETHOD = "DigestMethod";
  public static final String TAG_DIGESTVALUE = "DigestValue";
  public static final String TAG_KEYINFO = "KeyInfo";
  public static final String TAG_KEYVALUE = "KeyValue";
  public static final String TAG_OBJECT = "Object";
  public static final String TAG_REFERENCE = "Reference";
  public static final String TAG_RETRIEVALMETHOD = "RetrievalMethod";
  public static final String TAG_SIGNATURE = "Signature";
  public static final String TAG_SIGNATUREMETHOD = "SignatureMethod";
  public static final String TAG_SIGNATUREVALUE = "SignatureValue";
  public static final String TAG_SIGNEDINFO = "SignedInfo";
  public static final String TAG_TRANSFORM = "Transform";
  public static final String TAG_TRANSFORMS = "Transforms";
  public static final String TAG_XPATH = "XPath";
  
  /**
   * The namespace reserved for xmlns declarations.
   */
  public static final String XMLNS_NAMESPACE = "http://www.w3.org/2000/xmlns/";
  public static final String XMLNS_DIGSIG = "http://www.w3.org/2000/09/xmldsig#";
  public static final String XMLNS_XKMS = "http://www.xkms.org/schema/xkms-2001-01-20";
}
