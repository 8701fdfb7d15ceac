package com.fentelor.profile.healthcare;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.profile.InformationNotPresentException;

/**
 * License information stored in the medical profile.
 */
public class License
{
  private Issuer issuer;
  private String number;
  private boolean hasSanctions;

  /*package*/ License(DOMCursor c, Issuer issuer)
  {
    if (!c.atElement(HealthcareProfile.NAMESPACE, "license"))
      throw new InformationNotPresentException
	("expected license element but got " + c);
    number = HealthcareProfile.getChildText(c, "number");
    if (number == null)
      throw new InformationNotPresentException
	("missing license number under " + c);

    hasSanctions = "true".equals(c.getAttribute("sanctions"));
    this.issuer = issuer;
  }

  /** Gets the Issuer of this license */
  public Issuer getIssuer()
  {
    return issuer;
  }

  /** Gets the license number */
  public String getNumber()
  {
    return number;
  }

  /** Returns true if this license has sanctions */
  public boolean hasSanctions()
  {
    return hasSanctions;
  }
}
