package com.fentelor.profile.healthcare;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.profile.InformationNotPresentException;

import java.util.ArrayList;
import java.util.List;

/**
 * For licensing information, there is an Issuer that
 * issues one or more licenses.  Issuers can be associated
 * with states.
 */
public class Issuer
{
  /** State Licensing Board */
  public static final String STATE_LICENSE_BOARD = "LicenseBoard";

  /** United States Drug Enforcement Administration (DEA) */
  public static final String US_DEA = "ZD";

  /** United States Health and Human Services (HHS) */
  public static final String US_HHS = "HH";

  /** United States Veterans Adminstration (VA) */
  public static final String US_VA = "ZV";

  /** United States Defense Department (DD) */
  public static final String US_DD = "DD";

  /** United States Army */
  public static final String US_ARMY = "ZA";

  /** United States Navy */
  public static final String US_NAVY = "ZN";

  /** United States Air Force */
  public static final String US_AIRFORCE = "ZF";

  /** United States Social Security Administration (SS);
   * this used only to indicate that the license is the
   * social security tax identifier.  It is not a license. */
  public static final String US_SS = "SS";

  /*package*/ List licenses;

  private String name;
  private String state;
  private boolean hasSanctions;

  /*package*/ Issuer(DOMCursor c)
  {
    if (!c.atElement(HealthcareProfile.NAMESPACE, "issuer"))
      throw new InformationNotPresentException
	("expected issuer element but got " + c);

    name = c.getAttribute("name");
    if (name == null || name.length() == 0)
      throw new InformationNotPresentException
	("missing issuer/@name at " + c);

    state = c.getAttribute("state");
    if (state != null  &&  state.length() == 0)
      state = null;

    hasSanctions = "true".equals(c.getAttribute("sanctions"));

    // node type 1: walk the element children only
    licenses = new ArrayList();
    boolean moreLicenses = c.moveToChild(1);
    while (moreLicenses)
      {
	try
	  {
	    License lic = new License(c.cloneCursor(), this);
	    licenses.add(lic);
	  }
	catch (InformationNotPresentException e)
	  {
	    // ignore; keep looking at other licenses
	  }

	moreLicenses = c.moveToSibling(1);
      }
  }

  /** Gets the issuer name */
  public String getName()
  {
    return name;
  }

  /**
   * Gets the state associated with this issuer, or
   * <code>null</code> if there is none.
   */
  public String getState()
  {
    return state;
  }

  /** Returns true if this issuer is marked as having sanctions */
  public boolean hasSanctions()
  {
    return hasSanctions;
  }

  /** Gets all of this issuer's licenses */
  public License[] getLicenses()
  {
    License[] result = new License[licenses.size()];
    licenses.toArray(result);
    return result;
  }
}
