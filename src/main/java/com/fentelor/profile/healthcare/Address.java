package com.fentelor.profile.healthcare;

import com.fentelor.domutil.DOMCursor;

/**
 * Address information in the healthcare profile. Each
 * Healthcare profile has an optional <em>practiceAddress</em>
 * which consists of up to two address lines, a city,
 * a state and a postal code.
 */
public class Address
{
  private String line1, line2;
  private String city;
  private String state;
  private String zip;

  Address(DOMCursor c)
  {
    DOMCursor child = c.cloneCursor();
    if (child.moveToChild(HealthcareProfile.NAMESPACE, "line"))
      {
	line1 = child.getText();
	if (line1.length() == 0)
	  line1 = null;
	if (child.moveToSibling(HealthcareProfile.NAMESPACE, "line"))
	  {
	    line2 = child.getText();
	    if (line2.length() == 0)
	      line2 = null;
	  }
      }
    city = HealthcareProfile.getChildText(c, "city");
    state = HealthcareProfile.getChildText(c, "state");
    zip = HealthcareProfile.getChildText(c, "zip");
  }

  /** Gets the first line of the address. */
  public String getLine1()
  {
    return line1;
  }

  /** Gets the second line of the address, or <code>null</code>
   * if there is no second line. */
  public String getLine2()
  {
    return line2;
  }

  /** Gets the city. */
  public String getCity()
  {
    return city;
  }

  /** Gets the state. */
  public String getState()
  {
    return state;
  }

  /** Gets the postal code. */
  public String getPostalCode()
  {
    return zip;
  }
}
