package com.fentelor.profile.healthcare;

import com.fentelor.messaging.InsecureTransportException;
import com.fentelor.messaging.XmlMessageException;
import com.fentelor.messaging.XmlTransport;
import com.fentelor.messaging.XmlTransportSecurity;
import com.fentelor.profile.ProfileAttributeData;
import com.fentelor.profile.ProfileAttributeQuery;
import com.fentelor.profile.ProfileEntity;
import com.fentelor.profile.ProfileNameAssertion;
import com.fentelor.profile.ProfilePrincipal;
import com.fentelor.profile.ProfileRequest;
import com.fentelor.profile.ProfileResponse;
import com.fentelor.profile.UnsuccessfulRequestException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Map;

/**
 * Helps access VeriSign Medical Profile Attributes.
 */
public class HealthcareProfileService
{
  private X509Certificate rpCert;
  private byte[] rpCertEncoded;
  private XmlTransport transport;

  /**
   * Initializes the Medical Profile Service helper.
   * @param transport provides information on rpCert and the transport
   *	used to connect to the Profile Management Service
   */
  public HealthcareProfileService(XmlTransport transport)
    throws CertificateException
  {
    if (transport == null)
      throw new NullPointerException("transport is null");

    try
      {
	rpCert = ((XmlTransportSecurity) transport).getSigningCertificate();
      }
    catch (ClassCastException e)
      {
	throw new IllegalArgumentException
	  ("transport class must implement XmlTransportSecurity");
      }

    if (rpCert == null)
      throw new IllegalArgumentException
	("transport does not contain a signing certificate");
    rpCertEncoded = rpCert.getEncoded();

    this.transport = transport;
  }

  /**
   * Determines which method to call based on the profile name.
   * Use this for when the particular profile type is not
   * known ahead of time.
   */
  public HealthcareProfile getProfile(X509Certificate subjectCert,
				      String profileName)
    throws IOException, InsecureTransportException, GeneralSecurityException,
    UnsuccessfulRequestException, XmlMessageException
  {
    if (profileName.equals(HealthcareProfile.PROFILE_BASIC))
      return getBasicProfile(subjectCert);
    else if (profileName.equals(HealthcareProfile.PROFILE_PREMIUM))
      return getPremiumProfile(subjectCert);
    else
      return new HealthcareProfile(getProfileMap(subjectCert, profileName),
				   profileName);
  }

  /**
   * Determines which method to call based on the profile name.
   * Use this for when the particular profile type is not
   * known ahead of time.
   */
  public HealthcareProfile getProfile(String healthcareId,
				      String profileName)
    throws IOException, InsecureTransportException, GeneralSecurityException,
    UnsuccessfulRequestException, XmlMessageException
  {
    if (profileName.equals(HealthcareProfile.PROFILE_BASIC))
      return getBasicProfile(healthcareId);
    else if (profileName.equals(HealthcareProfile.PROFILE_PREMIUM))
      return getPremiumProfile(healthcareId);
    else
      return new HealthcareProfile(getProfileMap(healthcareId, profileName),
				   profileName);
  }

  /**
   * Gets the basic profile attribute data.
   * @param subjectCert the subject for which to get the profile
   * @exception IOException if transport problems connecting to Profile Service
   * @exception InsecureTransportException if TransportSecurity check fails
   * @exception GeneralSecurityException on any other cryptographic problems
   * @exception UnsuccessfulRequestException if the request was not
   *	successfully completed for some application-specific reason
   * @exception XmlMessageException if received XML message is invalid
   */
  public BasicProfile getBasicProfile(X509Certificate subjectCert)
    throws IOException, InsecureTransportException, GeneralSecurityException,
           UnsuccessfulRequestException, XmlMessageException
  {
    return new BasicProfile(getProfileMap(subjectCert,
					  HealthcareProfile.PROFILE_BASIC),
			    HealthcareProfile.PROFILE_BASIC);
  }

  /**
   * Gets the basic profile attribute data.
   * @param healthcareId the healthcare ID for which to get the profile
   * @exception IOException if transport problems connecting to Profile Service
   * @exception InsecureTransportException if TransportSecurity check fails
   * @exception GeneralSecurityException on any other cryptographic problems
   * @exception UnsuccessfulRequestException if the request was not
   *	successfully completed for some application-specific reason
   * @exception XmlMessageException if received XML message is invalid
   */
  public BasicProfile getBasicProfile(String healthcareId)
    throws IOException, InsecureTransportException, GeneralSecurityException,
           UnsuccessfulRequestException, XmlMessageException
  {
    return new BasicProfile(getProfileMap(healthcareId,
					  HealthcareProfile.PROFILE_BASIC),
			    HealthcareProfile.PROFILE_BASIC);
  }

  /**
   * Gets the premium profile attribute data.
   * @param subjectCert the subject for which to get the profile
   * @exception IOException if transport problems connecting to Profile Service
   * @exception InsecureTransportException if TransportSecurity check fails
   * @exception GeneralSecurityException on any other cryptographic problems
   * @exception UnsuccessfulRequestException if the request was not
   *	successfully completed for some application-specific reason
   * @exception XmlMessageException if received XML message is invalid
   */
  public PremiumProfile getPremiumProfile(X509Certificate subjectCert)
    throws IOException, InsecureTransportException, GeneralSecurityException,
           UnsuccessfulRequestException, XmlMessageException
  {
    return new PremiumProfile(getProfileMap(subjectCert,
					    HealthcareProfile.PROFILE_PREMIUM),
			      HealthcareProfile.PROFILE_PREMIUM);
  }

  /**
   * Gets the premium profile attribute data.
   * @param healthcareId the healthcare ID for which to get the profile
   * @exception IOException if transport problems connecting to Profile Service
   * @exception InsecureTransportException if TransportSecurity check fails
   * @exception GeneralSecurityException on any other cryptographic problems
   * @exception UnsuccessfulRequestException if the request was not
   *	successfully completed for some application-specific reason
   * @exception XmlMessageException if received XML message is invalid
   */
  public PremiumProfile getPremiumProfile(String healthcareId)
    throws IOException, InsecureTransportException, GeneralSecurityException,
           UnsuccessfulRequestException, XmlMessageException
  {
    return new PremiumProfile(getProfileMap(healthcareId,
					    HealthcareProfile.PROFILE_PREMIUM),
			      HealthcareProfile.PROFILE_PREMIUM);
  }

  private Map getProfileMap(X509Certificate subjectCert, String profileName)
    throws IOException, InsecureTransportException, CertificateException,
           GeneralSecurityException, UnsuccessfulRequestException,
           XmlMessageException
  {
    if (subjectCert == null)
      throw new NullPointerException("subjectCert is null");
    return getProfileMap("subjectCert",
			 subjectCert.getEncoded(), profileName);
  }

  private Map getProfileMap(String healthcareId, String profileName)
    throws IOException, InsecureTransportException, CertificateException,
           GeneralSecurityException, UnsuccessfulRequestException,
           XmlMessageException
  {
    if (healthcareId == null)
      throw new NullPointerException("healthcareId is null");
    return getProfileMap("healthCareID", healthcareId, profileName);
  }

  private Map getProfileMap(String entityKey, Object entityValue,
			    String profileName)
    throws IOException, InsecureTransportException, CertificateException,
           GeneralSecurityException, UnsuccessfulRequestException,
           XmlMessageException
  {
    if (profileName == null)
      throw new NullPointerException("profileName is null");

    ProfileNameAssertion na = makeNameAssertion
      (new ProfileEntity(entityKey, entityValue));
    ProfileAttributeQuery query = new ProfileAttributeQuery
      (null, Collections.singleton(profileName));
    ProfileRequest req = new ProfileRequest(na, query);

    ProfileResponse resp = req.sendRequest(transport);
    ProfileAttributeData attrData =
      (ProfileAttributeData) resp.getEntitlement().getAzData();

    Map attrs = attrData.getAttributes();

    // The requested profile attribute must be present in the response.
    if (attrs.get(profileName) == null)
      throw new IllegalArgumentException("Attribute missing " + profileName);

    return attrs;
  }

  private ProfileNameAssertion makeNameAssertion(ProfilePrincipal principal)
  {
    return new ProfileNameAssertion(principal, "http://ems.fentelor.com/pems",
				    rpCert);
  }
}
