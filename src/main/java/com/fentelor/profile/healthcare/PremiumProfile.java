package com.fentelor.profile.healthcare;

import com.fentelor.domutil.DOMCursor;

import java.util.Map;

/**
 * Information stored in the premium profile.
 */
public class PremiumProfile extends BasicProfile
{
  private Address practiceAddress;
  private String meNumber;

  protected PremiumProfile(Map attrs, String profileName)
  {
    super(attrs, profileName);
    DOMCursor c = new DOMCursor(getXML());

    meNumber = getChildText("meNumber");
    if (c.moveToChild(HealthcareProfile.NAMESPACE, "practiceAddress"))
      practiceAddress = new Address(c);
  }

  /** Gets the practice address */
  public Address getPracticeAddress()
  {
    return practiceAddress;
  }

  /** Gets the ME number */
  public String getMENumber()
  {
    return meNumber;
  }

  /**
   * Gets the issuer that has a particular name and
   * is associated with a state.  This kind of
   * issuer is also known as <em>Issuer.STATE_LICENSE_BOARD</em>.
   */
  public Issuer getIssuer(String name, String state)
  {
    return (Issuer) issuerMap.get(makeIssuerKey(name, state));
  }

  /** true if any of the issuers were marked as having sanctions */
  public boolean hasSanctions()
  {
    return hasAnySanctions;
  }

}
