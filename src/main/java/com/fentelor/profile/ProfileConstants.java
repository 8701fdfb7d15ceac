package com.fentelor.profile;

import com.fentelor.resource.DOMOperations;

/** ProfileConstants contains miscellaneous definitions of manifest
 *  constants that apply to the profile framework.
 *
 *
 */
interface ProfileConstants {

    /** NS_S2ML identifies the S2ML namespace as currently used.
     */
    final static String NS_S2ML =
        "http://ns.s2ml.org/s2ml";

    /** NS_XSI identifies the XML Schema instance namespace.
     */
    final static String NS_XSI =
        "http://www.w3.org/2000/10/XMLSchema-instance";

    /** NS_DSIG identifies the XMLDSIG namespace.
     */
    final static String NS_DSIG = "http://www.w3.org/2000/09/xmldsig#";

    /** NS_EMS identifies the EMS namespace as
        specified in ems-s2ml.xsd.
     */
    final static String NS_EMS =
        "http://ems.fentelor.com/2001/05/ems-s2ml#";

    /** URI_AZMODEL identifies the EMS authorization model as
        specified in ems-s2ml.xsd.
     */
    final static String URI_AZMODEL =
        "http://ems.fentelor.com/2001/05/ems-s2ml#AzModel";


    /** ops is a shared instance of DOMOperations.
     */
    final static DOMOperations ops = DOMOperations.getInstance();

}
