/*
 * Parses an S2ML entitlement element into a profile in a single pass over its child elements,
 * filling fields by element name. ID and Date fill the inherited stamp, and Issuer becomes a
 * URIPrincipal. Audiences and DependsOn become read-only sets of whitespace-separated tokens, and
 * ValidityInterval is built from its NotBefore and NotAfter children. The AzData payload goes
 * through ProfileAzData.newInstance, and the XMLDSIG Signature element is kept as a DOM element.
 * Unrecognised children are skipped, and a field whose element is absent stays null.
 */
package com.fentelor.profile;

import com.fentelor.datatypes.TimeInterval;
import com.fentelor.datatypes.URIPrincipal;
import com.fentelor.resource.DOMOperations;

import java.security.Principal;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

/** A logical representation of an EMS profile.
 *
 */
public class ProfileEntitlement
extends ProfileStamped {

    private final static DOMOperations ops = DOMOperations.getInstance();

    URIPrincipal issuer;
    ProfilePrincipal subject;
    Set audiences;
    Set dependencies;
    TimeInterval validityInterval;
    ProfileAzData azData;
    Element signature;

    ProfileEntitlement (Element ent) {
        // Id and date start as null and are filled from the ID and Date children in the loop
        // below.
        super(null, null);

        for (Element elt = ops.firstElementChild(ent); elt != null;
                      elt = ops.nextElementSibling(elt))
        {
            // All names are matched in the S2ML namespace except Signature, which uses the XMLDSIG
            // one; for AzData only the first child element is parsed.
            if (ops.matchName(elt, ProfileConstants.NS_S2ML, "ID"))
                id = ops.stringValueOfNode(elt);
            else if (ops.matchName(elt, ProfileConstants.NS_S2ML, "Date"))
                date = ops.parseISODate(ops.stringValueOfNode(elt));
            else if (ops.matchName(elt, ProfileConstants.NS_S2ML, "Issuer"))
                issuer = new URIPrincipal(ops.stringValueOfNode(elt));
            else if (ops.matchName(elt, ProfileConstants.NS_S2ML, "Audiences")) {
                // Splitting on whitespace turns "a b  a" into the set {a, b}; repeated tokens
                // collapse into one entry.
                StringTokenizer st =
                    new StringTokenizer(ops.stringValueOfNode(elt));
                audiences = new HashSet();
                while (st.hasMoreTokens())
                    audiences.add(st.nextToken());
                // A second Audiences element would replace this set rather than add to it.
                audiences = Collections.unmodifiableSet(audiences);
            }
            else if (ops.matchName(elt, ProfileConstants.NS_S2ML, "DependsOn")) {
                StringTokenizer st =
                    new StringTokenizer(ops.stringValueOfNode(elt));
                dependencies = new HashSet();
                while (st.hasMoreTokens())
                    dependencies.add(st.nextToken());
                dependencies = Collections.unmodifiableSet(dependencies);
            }
            else if (ops.matchName(elt, ProfileConstants.NS_S2ML, "ValidityInterval"))
            {
                // A bound whose child element is missing stays null and is passed to TimeInterval
                // as null.
                Date notBefore = null;
                Date notAfter = null;
                for (Element aelt = ops.firstElementChild(elt); aelt != null;
                                     aelt = ops.nextElementSibling(aelt))
                {
                    if (ops.matchName(aelt, ProfileConstants.NS_S2ML, "NotBefore"))
                        notBefore = ops.parseISODate(
                                                ops.stringValueOfNode(aelt));
                    else if (ops.matchName(aelt, ProfileConstants.NS_S2ML,
                                                       "NotAfter"))
                        notAfter = ops.parseISODate(
                                                ops.stringValueOfNode(aelt));
                }
                // The interval is built only after all children are read, so NotBefore and
                // NotAfter may appear in either order; if one repeats, the last value wins.
                validityInterval = new TimeInterval(notBefore, notAfter);
            }
            else if (ops.matchName(elt, ProfileConstants.NS_S2ML, "AzData"))
                azData = ProfileAzData.newInstance(ops.firstElementChild(elt));
            else if (ops.matchName(elt, ProfileConstants.NS_DSIG, "Signature"))
                signature = elt;
        }
    }

    /** Get the profile issuer.
     *
     *  @return the issuer.
     */
    public Principal getIssuer () { return issuer; }

    /** Get the set of audience names of this profile.
     *
     *  @return a set of String.
     */
    public Set getAudiences () { return audiences; }

    /** Get the validity interval for this profile.
     *
     *  @return the validity interval.
     */
    public TimeInterval getValidityInterval () { return validityInterval; }

    /** Get the set of profile IDs this profile depends on.
     *  @return a set of String objects.
     */
    public Set getDependencies () { return dependencies; }

    /** Get the dictionaries, sets, etc. that comprise the meat of this profile.
     *  @return the object.
     */
    public ProfileAzData getAzData () { return azData; }

}
