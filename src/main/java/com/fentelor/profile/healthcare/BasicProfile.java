package com.fentelor.profile.healthcare;

import com.fentelor.datatypes.DateTime;
import com.fentelor.domutil.DOMCursor;
import com.fentelor.profile.InformationNotPresentException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Basic information stored in the healthcare profile.
 * The profile may be one of the following types:<ul>
 * <li>Student
 * <li>Resident
 * <li>Physician
 * <li>Affiliate (organization)
 * </ul>
 */
public class BasicProfile extends HealthcareProfile
{
  private String subjectType;
  private String firstName, middleName, lastName;
  private int amaConfirmationLevel;
  private Date dateOfBirth;
  private String practiceName;
  private String upinNumber;

  /*package*/ boolean hasAnySanctions;
  /*package*/ Map issuerMap = new HashMap(); // maps issuer key (name, or name.state) to Issuer

  // used for getLicenses()
  private List allLicenses = new ArrayList();

  protected BasicProfile(Map attrs, String profileName)
  {
    super(attrs, profileName);
    DOMCursor c = new DOMCursor(getXML());
    subjectType = getChildText(c, "type");
    upinNumber = getChildText(c, "upinNumber");
    practiceName = getChildText(c, "practiceName");
    if (c.moveToChild(HealthcareProfile.NAMESPACE, "name"))
      {
	firstName = getChildText(c, "first");
	middleName = getChildText(c, "middle");
	lastName = getChildText(c, "last");
	c.moveToParent();
      }
    String text = getChildText("dateOfBirth");
    if (text != null)
      {
	try
	  {
	    dateOfBirth = DateTime.parseISODate(text);
	  }
	catch (ParseException e)
	  {
	  }
      }

    text = getChildText(c, "amaConfirmation");
    if (text != null  &&  text.length() > 0)
      {
	try
	  {
	    amaConfirmationLevel = Integer.parseInt(text);
	  }
	catch (NumberFormatException e)
	  {
	  }
      }

    if (c.moveToChild(HealthcareProfile.NAMESPACE, "licenses"))
      {
	// node type 1: walk the element children only
	for (boolean moreIssuers = c.moveToChild(1);
	     moreIssuers; moreIssuers = c.moveToSibling(1))
	  {
	    try
	      {
		Issuer issuer = new Issuer(c.cloneCursor());
		issuerMap.put(makeIssuerKey(issuer.getName(),
					    issuer.getState()), issuer);
		if (issuer.hasSanctions())
		  hasAnySanctions = true;
		allLicenses.addAll(issuer.licenses);
	      }
	    catch (InformationNotPresentException e)
	      {
	      }
	  }
      }
  }

  /**
   * Gets the subject type.
   * @return one of TYPE_STUDENT, TYPE_RESIDENT, TYPE_PHYSICIAN or
   * TYPE_AFFILIATE
   */
  public String getSubjectType()
  {
    return subjectType;
  }

  public String getFirstName()
  {
    return firstName;
  }

  public String getMiddleName()
  {
    return middleName;
  }

  public String getLastName()
  {
    return lastName;
  }

  /**
   * Gets the AMA confirmation level.
   * @return zero if level is zero, one if level is one, etc.
   * Zero also means that the value is unknown.
   */
  public int getAmaConfirmationLevel()
  {
    return amaConfirmationLevel;
  }

  /**
   * Gets the date of birth.
   * Returns <code>null</code> if this information is not
   * available.
   */
  public Date getDateOfBirth()
  {
    return dateOfBirth;
  }

  /** Gets the practice name */
  public String getPracticeName()
  {
    return practiceName;
  }

  /** Gets the UPIN number */
  public String getUpinNumber()
  {
    return upinNumber;
  }

  /** Gets all licenses */
  public License[] getLicenses()
  {
    License[] result = new License[allLicenses.size()];
    allLicenses.toArray(result);
    return result;
  }

  /** Gets all the issuers */
  public Issuer[] getIssuers()
  {
    Collection issuers = issuerMap.values();
    Issuer[] result = new Issuer[issuers.size()];
    issuers.toArray(result);
    return result;
  }

  /** Gets the issuer with the given name and not associated with
   * any state. */
  public Issuer getIssuer(String name)
  {
    return (Issuer) issuerMap.get(makeIssuerKey(name, null));
  }

  /*package*/ final String makeIssuerKey(String name, String state)
  {
    return state != null ? (name + '.' + state) : name;
  }
}
