package com.fentelor.xkms.client;

import com.fentelor.digsig.keys.XKeyInfo;
import com.fentelor.messaging.AbstractResponse;
import com.fentelor.messaging.XmlRequest;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import org.w3c.dom.Document;

/**
 * Encapsulates the response from the validate request
 */
public class XKMSValidateResponse
    extends AbstractResponse
    implements XKMSKeyInfo {

    String assertionStatus = null;
    XKeyInfo kinfo = null;
    Date notBefore = null;
    Date notAfter = null;
    X509Certificate[] chain = null;
    Vector keyUsage = null;

    /*
     * package specific constructor. called from the XKMSValidate class
     */
    XKMSValidateResponse(XmlRequest req, boolean success, Document resultDoc) throws
        XKMSMalformedResponseException, XKMSServiceFailureException {

        super(req, resultDoc);
        if (!success)
            throw new XKMSServiceFailureException(resultDoc);
    }

    /**
     * Returns the KeyName of the key that is validated
     *
     * @return String
     */
    public String getKeyName() {
        return kinfo != null ? kinfo.getKeyName() : null;
    }

    /**
     * Returns the Public Key in the certificate
     *
     * @return PublicKey
     */
    public PublicKey getPublicKey() {
        try {
            return kinfo != null ? kinfo.getAsPublicKey() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the  registered certificate
     *
     * @return X509Certificate
     */
    public X509Certificate getCert() {
        if (chain == null)
            chain = XKMSKeyInfoImpl.getCertChainFromKeyInfo(getKeyInfo());
        return chain.length > 0 ? chain[0] : null;
    }

    /**
     * Returns the certificate chain in the Document
     *
     * @return X509Certificate[]
     */
    public X509Certificate[] getChain() {
        if (chain == null)
            chain = XKMSKeyInfoImpl.getCertChainFromKeyInfo(getKeyInfo());
        return chain;
    }

    /**
     * Returns whether this binding is valid
     *
     * @return String
     */
    public String getAssertionStatus() {
        return assertionStatus;
    }

    /**
     * Returns the "NotBefore" field in the Validity Interval
     *
     * @return Date
     */
    public Date getNotBefore() {
        return notBefore;
    }

    /**
     * Returns the "NotAfter" field in the Validity Interval
     *
     * @return Date
     */
    public Date getNotAfter() {
        return notAfter;
    }

    /**
     * The KeyID is not kept; always returns null
     *
     * @return String
     */
    public String getKeyID() {
        return null;
    }

    /**
     * Returns the KeyInfo of the key
     *
     * @return XKeyInfo
     */
    public XKeyInfo getKeyInfo() {
        return kinfo;
    }

    /**
     * Returns a vector of the KeyUsages in the DOM
     * @return Vector
     */
    public Vector getKeyUsage() {
       return keyUsage;
    }

    /**
     * package specific method to set KeyInfo of this Validate
     * response to value. called from XKMSValidate
     */
    void setKeyInfo(XKMSKeyInfoImpl value) {
        kinfo = value.getAsXKeyInfo();
    }

    /**
     * package specific method to set notBefore of this Validate
     * to the specified Date object.
     *
     * @param date Date
     */
    void setNotBefore(Date date) {
        notBefore = date;
    }

    /**
     * package specific method to set notAfter of this Validate
     * to the specified Date object.
     *
     * @param date Date
     */
    void setNotAfter(Date date) {
        notAfter = date;
    }

    /**
     * package specific method to set assertionStatus of this Validate
     * to the specified status string.
     * @param value String
     */
    void setAssertionStatus(String value) {
        assertionStatus = value;
    }

    /**
     * Package specific method to add a KeyUsage value to the vector
     * @param usage String
     */
    void addKeyUsage(String usage) {
       if (keyUsage == null)
           keyUsage = new Vector();

       keyUsage.add(usage);
    }

    /**
     * Sets the KeyUsage Vector to the one specified
     *
     */
    void setKeyUsage(Vector value) {
       keyUsage = value;
    }
}
