package com.fentelor.profile.healthcare;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.profile.Profile;
import com.fentelor.profile.ProfileAttribute;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * Base class for the different types of healthcare
 * profile.
 * @see BasicProfile
 * @see PremiumProfile
 */
public class HealthcareProfile extends Profile
{
  /** Basic Profile type */
  public static final String PROFILE_BASIC = "BasicProfile";

  /** Premium Profile type */
  public static final String PROFILE_PREMIUM = "PremiumProfile";

  /** Affiliate Profile type */
  public static final String PROFILE_AFFILIATE = "AffiliateProfile";

  /** Subject type "student" */
  public static final String TYPE_STUDENT = "Student";

  /** Subject type "resident" */
  public static final String TYPE_RESIDENT = "Resident";

  /** Subject type "physician" */
  public static final String TYPE_PHYSICIAN = "Physician";

  /** Subject type "affiliate" (organization) */
  public static final String TYPE_AFFILIATE = "Affiliate";

  /** The XML namespace for this profile */
  public static final String NAMESPACE =
    "http://www.fentelor.com/xml/schema/profile-healthcare-2002-01";

  private Element elem;
  private String profileName, healthcareId;

  protected HealthcareProfile(Map attrs, String profileName)
  {
    super(attrs);
    ProfileAttribute attr = (ProfileAttribute) attrs.get(profileName);
    if (attr == null)
      throw new IllegalArgumentException("Missing profile attribute");
    elem = attr.getValueElement();
    this.profileName = profileName;
    DOMCursor c = new DOMCursor(elem);
    healthcareId = getChildText(c, "healthCareId");
  }

  /** Gets the profile name (one of PROFILE_* constants) */
  public String getProfileName()
  {
    return profileName;
  }

  /** Gets the unique healthcare identifier */
  public String getHealthcareID()
  {
    return healthcareId;
  }

  /** Gets the raw XML contents of the profile attribute element */
  public Element getXML()
  {
    return elem;
  }

  String getChildText(String elemName)
  {
    DOMCursor c = new DOMCursor(elem);
    return getChildText(c, elemName);
  }

  /** Returns the text of the named child element, or null if absent or empty */
  static String getChildText(DOMCursor c, String elemName)
  {
    if (c.moveToChild(NAMESPACE, elemName))
      {
	String text = c.getText();
	c.moveToParent();
	if (text.length() > 0)
	  return text;
      }
    return null;
  }
}
