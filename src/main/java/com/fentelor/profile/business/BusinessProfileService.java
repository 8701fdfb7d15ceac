package com.fentelor.profile.business;

import com.fentelor.messaging.InsecureTransportException;
import com.fentelor.messaging.XmlMessageException;
import com.fentelor.messaging.XmlTransport;
import com.fentelor.messaging.XmlTransportSecurity;
import com.fentelor.profile.ProfileAttribute;
import com.fentelor.profile.ProfileAttributeData;
import com.fentelor.profile.ProfileAttributeQuery;
import com.fentelor.profile.ProfileDictionaryQuery;
import com.fentelor.profile.ProfileEntity;
import com.fentelor.profile.ProfileNameAssertion;
import com.fentelor.profile.ProfilePrincipal;
import com.fentelor.profile.ProfileRequest;
import com.fentelor.profile.ProfileResponse;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Convenience wrapper for accessing attributes from VeriSign Business
 * Information Service.
 *
 * Example:
 * <pre>
 *	DB mysql;                                  // open MySQL database
 *	Connection conn;                           // SQL connection
 *	XmlTransport transport;                    // comm. transport
 *	XmlConverter converter;                    // converts XML to SQL
 *	PreparedStatement pstmt;                   // to insert rows in SQL
 *	BusinessProfileService businessInfo;       // reads profile from EMS
 *
 *      conn = DriverManager.getConnection(mysql.url(), mysql.user(),
 *		mysql.passwd());
 *	...create transport and converter...
 *      businessInfo = new BusinessProfileService(transport);
 *	pstmt = conn.prepareStatement("INSERT INTO <i>tablename</i> " +
 *		"VALUES (?, ?, ?, ?, ?)");
 *	...for each organization...
 *	  Map attrs = businessInfo.getProfile(org.getDUNS(), org.getCountry(),
 *		new String[] {"orgName", "address", "City",
 *			      "PostalCode", "CountryCode"});
 *	  converter.setParameters(pstmt, 1, attrs,
 *		new String[] {"orgName", "address", "City",
 *			      "PostalCode", "CountryCode"});
 *	  pstmt.executeUpdate();
 * </pre>
 */
public class BusinessProfileService
{
  /** Profile EntitySource to use in ProfileNameAssertion */
  private static final String ENT_SRC =
    "http://ems.fentelor.com/tpms";

  private X509Certificate rpCert;
  private byte[] rpCertEncoded;
  private XmlTransport transport;
  private ProfileNameAssertion reflexiveNameAssertion;

  /**
   * Initializes the business profile service.
   * @param transport used by service to access Profile Management Service
   * @exception NullPointerException if transport is <code>null</code>
   * @exception IllegalArgumentException if transport does not implement
   *            XmlTransportSecurity or has no signing certificate
   * @exception CertificateException on invalid X509 certificate in transport
   */
  public BusinessProfileService(XmlTransport transport)
    throws CertificateException
  {
    if (transport == null)
      throw new NullPointerException("transport is null");

    try {
      rpCert = ((XmlTransportSecurity) transport).getSigningCertificate();
    } catch (ClassCastException e) {
      throw new IllegalArgumentException
	("transport class must implement XmlTransportSecurity");
    }

    if (rpCert == null)
      throw new IllegalArgumentException
	("transport does not contain a signing certificate");
    rpCertEncoded = rpCert.getEncoded();

    this.transport = transport;
  }

  private ProfileNameAssertion makeNameAssertion(ProfilePrincipal principal)
  {
    return new ProfileNameAssertion(principal, ENT_SRC, rpCert);
  }

  /**
   * Gets the dictionary of available attributes.
   *
   * @exception IOException if transport problems connecting to Profile Service
   * @exception XmlMessageException if received XML message is invalid
   * @exception InsecureTransportException if TransportSecurity check fails
   * @exception GeneralSecurityException on any other cryptographic problems
   */
  public ProfileAttributeData getDictionary()
    throws IOException, XmlMessageException, InsecureTransportException,
	   GeneralSecurityException
  {
    ProfileDictionaryQuery query = new ProfileDictionaryQuery(null);
    ProfileNameAssertion na = makeNameAssertion
      (new ProfileEntity("Requestor", rpCertEncoded));
    ProfileRequest req = new ProfileRequest(na, query);
    ProfileResponse resp = req.sendRequest(transport);
    return (ProfileAttributeData) resp.getEntitlement().getAzData();
  }

  /**
   * Gets information about a business.
   *
   * @param DUNSNumber the Dun &amp; Bradstreet Number of the business
   * @param countryCode if non-null, a 2-letter ISO country code
   *    used for disambiguation
   * @param attributes the attributes to query.  Use
   *    {@link #getDictionary} to get all possible values.
   * @return a Map whose keys are the attribute names and whose values
   *    are the attribute values
   * @exception NullPointerException if DUNSNumber or attributes is null,
   *    or an attributes element is null
   * @exception IllegalArgumentException if attributes is
   *    zero-length
   * @exception IOException if transport problems connecting to Profile Service
   * @exception XmlMessageException if received XML message is invalid
   * @exception InsecureTransportException if TransportSecurity check fails
   * @exception GeneralSecurityException on any other cryptographic problems
   */
  public Map getProfile(String DUNSNumber, String countryCode,
			String[] attributes)
    throws IOException, XmlMessageException, InsecureTransportException,
	   GeneralSecurityException
  {
    if (DUNSNumber == null)
      throw new NullPointerException("DUNSNumber is null");
    if (attributes == null)
      throw new NullPointerException("attributes is null");
    if (attributes.length == 0)
      throw new IllegalArgumentException("attributes is zero-length");
    for (int i=0; i<attributes.length; ++i)
	if (attributes[i] == null)
	    throw new NullPointerException
		("attributes[" + i + "] is null");

    ProfileAttributeQuery query =
	new ProfileAttributeQuery(null,
	new HashSet<>(Arrays.asList(attributes)));

    Map m = new HashMap();
    m.put("DUNSNumber", DUNSNumber);
    if (countryCode != null)
      m.put("countryCode", countryCode);
    ProfileNameAssertion na = makeNameAssertion(new ProfileEntity(m));

    ProfileRequest req = new ProfileRequest(na, query);

    ProfileResponse resp = req.sendRequest(transport);
    ProfileAttributeData prof =
      (ProfileAttributeData) resp.getEntitlement().getAzData();

    m.clear();
    for (Iterator it = prof.getAttributes().values().iterator();
	 it.hasNext(); )
      {
	ProfileAttribute attr = (ProfileAttribute) it.next();
	m.put(attr.getName(), attr.getValue());
      }
    return Collections.unmodifiableMap(m);
  }
}
