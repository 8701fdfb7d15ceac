/*
 * An empty abstract base that every query type extends, SubjectQuery among them.
 */
package com.fentelor.saml.protocol;

public abstract class Query {

}
