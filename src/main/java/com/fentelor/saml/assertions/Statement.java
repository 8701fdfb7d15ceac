/*
 * Empty base type shared by the authentication, attribute and authorization decision statements.
 */
package com.fentelor.saml.assertions;

public abstract class Statement {

}
