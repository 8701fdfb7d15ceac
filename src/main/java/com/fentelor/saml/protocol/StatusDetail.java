/*
 * Has no fields or methods; Status only stores it and returns it.
 */
package com.fentelor.saml.protocol;

public class StatusDetail {

}
