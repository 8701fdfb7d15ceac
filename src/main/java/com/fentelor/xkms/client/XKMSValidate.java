package com.fentelor.xkms.client;

import com.prinenex.xpath.XPathAPI;
import com.fentelor.digsig.keys.XKeyInfo;
import com.fentelor.digsig.keys.XRSAKeyValue;
import com.fentelor.messaging.InsecureTransportException;
import com.fentelor.messaging.XmlMessageException;
import com.fentelor.messaging.XmlRequest;
import com.fentelor.messaging.XmlResponse;
import com.fentelor.messaging.XmlTransport;
import com.fentelor.resource.DOMOperations;
import com.fentelor.uuid.UUID;

import java.io.IOException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Validate request.
 */
public final class XKMSValidate
    extends XKMSRequest {

    final static DOMOperations ops = DOMOperations.getInstance();
    static DateFormat isoDateFormat;

    private String requestUUID, requestKeyName;
    private PublicKey requestKeyValue;
    private KeyPair oldSigningKey;

    // Request DOM Document
    org.w3c.dom.Document request = null;
    String[] responses = null;

    // constructor using KeyName  and array of items that are requested to be returned
    public XKMSValidate(String keyname, String[] requested) throws
        XKMSIllegalArgumentException, XKMSException {
        this.request = internalValidate(keyname, null, requested);
    }

    // identical to previous constructor, with extra argument - an old
    // keypair to sign the request
    public XKMSValidate(String keyname, String[] requested, KeyPair oldKeyPair) throws
        XKMSIllegalArgumentException, XKMSException {
        oldSigningKey = oldKeyPair;
        this.request = internalValidate(keyname, null, requested);
    }

    // constructor using a PublicKey and an array of items
    // that are requested to be returned.
    public XKMSValidate(PublicKey pubKey, String[] requested) throws
        XKMSIllegalArgumentException, XKMSException {
        this.request = internalValidate(null, pubKey, requested);
    }

    // identical to previous constructor, with extra argument - an old
    // keypair to sign the request
    public XKMSValidate(PublicKey pubKey, String[] requested, KeyPair oldKeyPair) throws
        XKMSIllegalArgumentException, XKMSException {
        oldSigningKey = oldKeyPair;
        this.request = internalValidate(null, pubKey, requested);
    }

    // constructor using a X509Certificate and an array of items
    // that are requested to be returned.
    public XKMSValidate(X509Certificate cert, String[] requested, KeyPair
                        oldKeyPair) throws
        XKMSIllegalArgumentException, XKMSException {
        oldSigningKey = oldKeyPair;
        this.request = internalValidate(CertificateToKeyName.certToKeyName(cert),
                                        null, requested);
    }

    // constructor using a X509Certificate and an array of items
    // that are requested to be returned.
    public XKMSValidate(X509Certificate cert, String[] requested) throws
        XKMSIllegalArgumentException, XKMSException {
        this.request = internalValidate(CertificateToKeyName.certToKeyName(cert),
                                        null, requested);
    }

    /**
     * Constructor using an XKeyInfo and an array of items that are requested to be returned
     * @param xki XKeyInfo
     * @param requested String[]
     * @throws XKMSIllegalArgumentException
     * @throws XKMSException
     */
    public XKMSValidate(XKeyInfo xki, String[] requested) throws
        XKMSIllegalArgumentException, XKMSException {
        PublicKey publicKey;
        try {
            publicKey = xki.getKeyValue().getAsPublicKey();
        } catch (Exception e) {
            throw new XKMSIllegalArgumentException(e);
        }
        this.request = internalValidate(null, publicKey, requested);
    }
    /**
     * Returns a XML representation of this validate object as Document DOM
     * @return Document
     */
    public Document getXML() {
        return request;
    }

    /**
     * Creates a XKMSValidateResponse object
     * @param document Document
     * @return XmlResponse
     * @throws XKMSMalformedResponseException when bad response received
     * @throws XKMSSignatureVerificationException when signature is not valid
     * @throws XKMSServiceFailureException when response is unsuccessful
     * @throws XKMSException
     */
    public XmlResponse makeResponse(Document document) throws
        XKMSMalformedResponseException, XKMSSignatureVerificationException,
        XKMSServiceFailureException, XKMSException {
        return processValidateResult(this, document);
    }

    /**
     * Sends this request over the XmlTransport and waits
     * for a response
     * @param xmlTransport XmlTransport
     * @return XKMSValidateResponse
     * @throws java.io.IOException when network related errors occur
     * @throws XKMSMalformedResponseException when bad response is received
     * @throws XKMSSignatureVerificationException when signature is not valid
     * @throws XKMSServiceFailureException when response is unsuccessful
     * @throws XKMSIllegalArgumentException
     * @throws InsecureTransportException when transport is not secure or shared
     * @throws XKMSException
     * @throws Exception
     */
    public XKMSValidateResponse send(XmlTransport xmlTransport) throws
        java.io.IOException, XKMSMalformedResponseException,
        XKMSSignatureVerificationException,
        XKMSServiceFailureException, XKMSIllegalArgumentException,
        InsecureTransportException, XKMSException, Exception {
        return (XKMSValidateResponse)xmlTransport.sendRequest(this);
    }

    /**
     * Sends this request over the XmlTransport and waits
     * for a response
     * @param xmlTransport XmlTransport
     * @return XKMSValidateResponse
     * @throws java.io.IOException when network related errors occur
     * @throws XKMSMalformedResponseException when bad response is received
     * @throws XKMSSignatureVerificationException when signature is not valid
     * @throws XKMSServiceFailureException when response is unsuccessful
     * @throws XKMSIllegalArgumentException
     * @throws InsecureTransportException when transport is not secure or shared
     * @throws XKMSException
     * @throws XmlMessageException
     */
    public XKMSValidateResponse sendRequest(XmlTransport xmlTransport) throws
        java.io.IOException, XKMSMalformedResponseException,
        XKMSSignatureVerificationException,
        XKMSServiceFailureException, XKMSIllegalArgumentException,
        InsecureTransportException, XKMSException, XmlMessageException {
        return (XKMSValidateResponse) xmlTransport.sendRequest(this);
    }

    // private method to convert key name and public key to a Document DOM
    private Document internalValidate(String keyname, PublicKey pubKey,
                                      String[] requested) throws
        XKMSIllegalArgumentException {
        Document request = XKMSCommon.xml.createDocument();
        request.createProcessingInstruction("xml",
                                            "version=\"1.0\" encoding=\"UTF-8\"");

        responses = requested;
        requestKeyName = keyname;
        requestKeyValue = pubKey;

        Element validate = XKMSCommon.addXKMSElement(request, "Validate");
        Element query = XKMSCommon.addXKMSElement(validate, "Query");
        Element transID = XKMSCommon.addXKMSElement(query, "TransactionID");
        Element status = XKMSCommon.addXKMSElement(query, "Status");
        status.appendChild(request.createTextNode("Indeterminate"));
        requestUUID = UUID.generate().toString();
        transID.appendChild(request.createTextNode(requestUUID));
        XKeyInfo keyInfo = new XKeyInfo(request);

        if (pubKey != null) {
            if (!pubKey.getAlgorithm().equals("RSA"))
                throw new XKMSIllegalArgumentException("Cannot handle keys of '" +
                    pubKey.getAlgorithm() + "' algorithm");
            XRSAKeyValue keyValue = new XRSAKeyValue(request, (RSAKey) pubKey);
            keyInfo.setKeyValue(keyValue);
        }
        if (keyname != null) {
            keyInfo.setKeyName(keyname);
        }
        query.appendChild(keyInfo.getElement());

        // now for the items in the public key that are requested to be sent
        // back by Validate Service
        XKMSCommon.addRespondStrings(validate, requested);

        if (oldSigningKey != null)
            request = XKMSCommon.signRequest(request, oldSigningKey);

        return request;
    }

    KeyPair getOldSigningKey() {
        return oldSigningKey;
    }

    // private method to process validate results

    private XmlResponse processValidateResult(XmlRequest req, Document
                                              resultDoc) throws
        XKMSMalformedResponseException, XKMSSignatureVerificationException,
        XKMSServiceFailureException {

        XKMSCommon.verifyTransactionID(resultDoc, requestUUID, "/xkms:ValidateResult/xkms:Answer/xkms:KeyBinding/xkms:TransactionID");

        int numResponses = responses.length;
        if (resultDoc == null) {
            return new XKMSValidateResponse(req, false, resultDoc);
        }
        final String illFormed = "Ill-formed response from the validation server";
        final String illFormedInterval = "Ill-formed validity interval in response from validation server";
        Element documentElement = resultDoc.getDocumentElement();
        if (!"ValidateResult".equals(ops.getLocalName(documentElement)))
            throw new XKMSMalformedResponseException(illFormed +
                ": no ValidateResult", resultDoc);

       /*
        * if the Result element is missing, throw; if the resultcode inside
        * the result is not Success, return a XKMSValidateResponse
        * with success set to false.
        * otherwise extract the requested items from the KeyBinding element
        * store into the XKMSValidateResponse object and return
        */

        String resultCode = XPathAPI.evaluateToString(
            "xkms:Result/text()",
            documentElement,
            XKMSCommon.xpathScope);

        if (resultCode == null) {
            throw new XKMSMalformedResponseException(illFormed +
                ": no Result tag", resultDoc);
        }
        if (!"Success".equals(resultCode)) {
            return new XKMSValidateResponse(req, false, resultDoc);
        }

        Hashtable values = new Hashtable();
        XKMSValidateResponse reqResult = new XKMSValidateResponse(req, true,
            resultDoc);

        // now for the Answer element. throw if missing
        NodeList answer_childNode = (NodeList) XPathAPI.evaluate(
            "xkms:Answer/xkms:KeyBinding",
            documentElement,
            XKMSCommon.xpathScope);

        if (answer_childNode == null) {
            throw new XKMSMalformedResponseException(illFormed + ": no KeyBinding tags", resultDoc);
        }
        for (int k = 0; k < answer_childNode.getLength(); k++) {
            Element keyBinding = (Element) answer_childNode.item(k);

            // now for child nodes of the children of AnswerNode
            for (Element keyBindingChild = ops.firstElementChild(keyBinding); keyBindingChild != null; keyBindingChild = ops.nextElementSibling(keyBindingChild)) {
                // note key = item name

                String key = ops.getLocalName(keyBindingChild);
                String value;
                if (key.equals("Status")) {
                    value = ops.stringValueOfNode(keyBindingChild);
                    if (value == null || value.length() == 0) {
                        throw new XKMSMalformedResponseException(illFormed, resultDoc);
                    }
                    reqResult.setAssertionStatus(value);
                }

                else if (key.equals("KeyID")) {
                    value = ops.stringValueOfNode(keyBindingChild);
                    if (value == null || value.length() == 0) {
                        throw new XKMSMalformedResponseException(illFormed, resultDoc);
                    }
                    // the KeyID is checked but not stored in the response
                }

                else if (key.equals("KeyInfo")) {
                    XKeyInfo kinfo = new XKeyInfo(keyBindingChild);
                    reqResult.setKeyInfo(new XKMSKeyInfoImpl(kinfo));
                }

                else if (key.equals("ValidityInterval")) {
                    Date notBefore = new Date(0);
                    Date notAfter = new Date(0);
                    Element validityChild = ops.firstElementChild(keyBindingChild);

                    if ("NotBefore".equals(ops.getLocalName(validityChild))) {
                        value = ops.stringValueOfNode(validityChild);
                        if (value == null || value.length() == 0) {
                            throw new XKMSMalformedResponseException(illFormedInterval, resultDoc);
                        }
                        try {
                            notBefore = parseIsoDate(value);
                        }
                        catch (ParseException pe) {
                            throw new XKMSMalformedResponseException(pe, resultDoc);
                        }
                        validityChild = ops.nextElementSibling(validityChild);
                    }

                    if ("NotAfter".equals(ops.getLocalName(validityChild))) {
                        value = ops.stringValueOfNode(validityChild);
                        if (value == null || value.length() == 0) {
                            throw new XKMSMalformedResponseException(illFormedInterval, resultDoc);
                        }
                        try {
                            notAfter = parseIsoDate(value);
                        }
                        catch (ParseException pe) {
                            throw new XKMSMalformedResponseException(pe, resultDoc);
                        }
                    }

                    if (notBefore.getTime() != 0)
                        reqResult.setNotBefore(notBefore);

                    if (notAfter.getTime() != 0)
                        reqResult.setNotAfter(notAfter);
                }
                else if (key.equals("KeyUsage")) {
                    value = ops.stringValueOfNode(keyBindingChild);
                    if (value == null || value.length() == 0) {
                        throw new XKMSMalformedResponseException(illFormed, resultDoc);
                    }
                    reqResult.addKeyUsage(value);
                }
            }
        }

        // now we have the document loaded into reqResult.
        // check if key name and pub key matches - if requested..

        if (requestKeyName != null && !XKMSCommon.compareKeyNames(requestKeyName, reqResult.getKeyName())) {
            throw new XKMSMalformedResponseException("request key name (" + requestKeyName + ")"
                + " response key name (" + reqResult.getKeyName() + ')', resultDoc);
        }

        if (requestKeyValue != null && (reqResult.getPublicKey() == null || !Arrays.equals(requestKeyValue.getEncoded(), reqResult.getPublicKey().getEncoded()))) {
            throw new XKMSMalformedResponseException("request key value ("
                + requestKeyValue + ")"
                + " response key value ("
                + reqResult.getPublicKey() + ')', resultDoc);
        }

        // a valid response must have a validity interval containing the current time
        if (reqResult.getStatus() && "Valid".equals(reqResult.getAssertionStatus())) {
            final Date now = new Date();
            Date notBefore = reqResult.getNotBefore();
            Date notAfter = reqResult.getNotAfter();
            if ((notBefore != null && now.before(notBefore))
                || (notAfter != null && now.after(notAfter))) {
                throw new XKMSMalformedResponseException(
                    "The validity interval does not contain the current time (" +
                    "now=" + now +
                    " NotBefore=" + notBefore +
                    " NotAfter=" + notAfter +
                    ") - possible replay attack", resultDoc);
            }
        }

        // return XKMSValidateResponse to validate
        return reqResult;
    }

    private static synchronized Date parseIsoDate(String dateTime) throws ParseException {
        if (isoDateFormat == null) {
            isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            isoDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        // We ignore the optional 'Z' suffix; a numeric offset is applied
        int lenMinusOne = dateTime.length() - 1;
        if (lenMinusOne > 0 && dateTime.charAt(lenMinusOne) == 'Z') {
            dateTime = dateTime.substring(0, lenMinusOne);
        }
        long offsetMillis = 0;
        if (dateTime.matches(".*[+-]\\d\\d:\\d\\d")) {
            int len = dateTime.length();
            int sign = dateTime.charAt(len - 6) == '-' ? -1 : 1;
            offsetMillis = sign * (Integer.parseInt(dateTime.substring(len - 5, len - 3)) * 60
                + Integer.parseInt(dateTime.substring(len - 2))) * 60000L;
            dateTime = dateTime.substring(0, len - 6);
        }
        return new Date(isoDateFormat.parse(dateTime).getTime() - offsetMillis);
    }
}
