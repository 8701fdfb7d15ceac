package com.fentelor.messaging;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.resource.XMLResource;
import com.fentelor.schema.SchemaLoaderException;
import com.fentelor.schema.SchemaValidator;
import com.fentelor.xmlenc.AlgorithmType;
import com.fentelor.xmlsig.KeyInfo;
import com.fentelor.xmlsig.Signer;
import com.fentelor.xmlsig.SigningKey;
import com.fentelor.xmlsig.SigningKeyFactory;
import com.fentelor.xmlsig.Verifier;
import com.fentelor.xpath.XPath;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.xmltrustcenter.verifier.HttpsTrustAdapter;
import org.xmltrustcenter.verifier.TrustVerificationException;
import org.xmltrustcenter.verifier.TrustVerifier;

/**
 * A partial implementation of the transport communication interface. This
 * implementation allows for full signing and verifying, schema validation, SSL
 * client authentication and SOAP packaging. It uses regular HTTP communication,
 * but provides for overriding the {@link #beforeConnect beforeConnect}/
 * {@link #afterConnect afterConnect} life-cycle methods e.g. for implementing
 * authentication schemes.
 */
public abstract class AbstractTransport implements XmlTransport, XmlTransportSecurity {

    static XMLResource       xmlres             = ResourceFactory.getXMLResource();
    private static int       logCounter;
    private static boolean   disableHostnameVerification;
    static {
        try {
            disableHostnameVerification = "false".equals( System.getProperty( "com.fentelor.messaging.hostnameVerification" ) );
        } catch ( Exception ignored ) { }
    }
    private static final MessageValidity[] EMPTY_VALIDITY = new MessageValidity[0];

    private URL                     url;
    private PrivateKey              privKey;
    private PublicKey               pubKey;
    private X509Certificate         cert;
    private PrintStream             log;
    private TrustVerifier           verifier;
    private boolean                 sslClientAuthentication;
    private boolean                 sslTrustVerification;
    private boolean                 requestValidation;
    private boolean                 responseValidation;
    private boolean                 doLogRawResponse;
    private boolean 				responseValidityExceptionsAllowed;
    private Map                     httpRequestHeaders;
    private String[]                httpResponseHeaders;
    private SchemaValidator         cachedValidator;
    private Document[]              cachedSchemata;
    private AlgorithmType           encryptionAlgorithm;
    private AlgorithmType           keyEncryptionAlgorithm;
    private Key                     encryptingKey;
    private Key                     keyEncryptingKey;
    private Key                     decryptingKey;
    private KeyInfo                 encryptingKeyInfo;
    private MessageSecurity         messageSecurity;
    private TrustVerifier           activeTrustVerifier;
    
    protected HttpsTrustAdapter     httpsTrustAdapter;
    protected List responseValidity  = new ArrayList();
    
    protected AbstractTransport( URL url ) {
        this.url = url;
        this.httpRequestHeaders = new HashMap();
    }

    protected AbstractTransport( URL url,
            PrivateKey signingPrivateKey, PublicKey signingPublicKey ) {
        this(url);
        this.privKey = signingPrivateKey;
        this.pubKey = signingPublicKey;
    }
    
    protected AbstractTransport( URL url, 
            PrivateKey signingKey, X509Certificate signingCert) {
        this(url);
        this.privKey = signingKey;
        this.cert = signingCert;
    }
    
    /**
     * Returns the service URL for this transport.
     * 
     * @see #setUrl
     */
    public URL getUrl() {
       return url;
    }
    
    /**
     * Sets the service URL for this transport.
     * 
     * @see #getUrl
     */
    public void setUrl(URL url) {
        this.url = url;
    }
    
    /**
     * Gets the current logging output stream.
     * 
     * @see #setLogOutput
     */
    public PrintStream getLogOutput() {
        return log;
    }
    
    /**
     * Sets the current logging output stream. The default is <code>null</code>,
     * i.e. no logging. 
     * 
     * @see #getLogOutput
     * @param logOutput logging target.
     */
    public void setLogOutput(PrintStream logOutput) {
        this.log = logOutput;
    }
    
    /**
     * Gets the flag for logging raw responses before parsing.
     * 
     * @see #setLogRawResponse
     */
    public boolean getLogRawResponse() {
        return doLogRawResponse;
    }
    
    /**
     * Sets the flag for logging raw responses before parsing. The default
     * is <code>false</code>, i.e. this option is turned off.
     * 
     * @see #getLogRawResponse
     */
    public void setLogRawResponse(boolean enable) {
        this.doLogRawResponse = enable;
    }
    
    
    /**
     * Gets the currently configured message security to be used in 
     * this transport.
     * 
     * @see #setMessageSecurity
     */
    public MessageSecurity getMessageSecurity() {
        return messageSecurity;
    }
    
    /**
     * Sets the message security to be used in this transport.
     * 
     * @see #getMessageSecurity
     */
    public void setMessageSecurity(MessageSecurity security) {
        this.messageSecurity = security;
    }
    
    /**
     * Gets the key for encrypting requests.
     * 
     * @see #setEncryptingKey
     */
    public Key getEncryptingKey() {
        return encryptingKey;
    }
    
    /**
     * Gets the encryption algorithm for requests.
     * 
     * @see #setEncryptingKey
     */
    public AlgorithmType getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }
    
    /**
     * Sets the key for encrypting requests, without an explicit
     * encryption algorithm.
     * 
     * @see #getEncryptingKey
     */
    public void setEncryptingKey(Key encryptingKey) {
        setEncryptingKey(encryptingKey, null);
    }
    
    /**
     * Sets the key for encrypting requests together with the
     * <code>encryptionAlgorithm</code> to use, which may be <code>null</code>.
     * 
     * @see #getEncryptingKey
     */
    public void setEncryptingKey(Key encryptingKey, AlgorithmType encryptionAlgorithm) {
        this.encryptingKey = encryptingKey;
        this.encryptionAlgorithm = encryptionAlgorithm;
    }
    
    /**
     * Gets the key-encrypting key of this transport.
     * 
     * @see #setKeyEncryptingKey
     */
    public Key getKeyEncryptingKey() {
        return keyEncryptingKey;
    }
    
    /**
     * Gets the key-encryption algorithm used in this transport.
     * 
     * @see #setKeyEncryptingKey
     */
    public AlgorithmType getKeyEncryptionAlgorithm() {
        return keyEncryptionAlgorithm;
    }
    
    /**
     * Sets the key-encrypting key of this transport. This key allows
     * the key for encrypting requests to be encrypted on the fly. 
     * 
     * @see #getKeyEncryptingKey
     * @param keyEncryptingKey
     */
    public void setKeyEncryptingKey(Key keyEncryptingKey) {
        setKeyEncryptingKey(keyEncryptingKey, null);
    }

    /**
     * Sets the key-encrypting key of this transport. This key allows
     * the key for encrypting requests to be encrypted on the fly. 
     * The <code>keyEncryptionAlgorithm</code> may be <code>null</code>.
     * 
     * @see #getKeyEncryptingKey
     * @param keyEncryptingKey
     * @param keyEncryptionAlgorithm
     */
    public void setKeyEncryptingKey(Key keyEncryptingKey, AlgorithmType keyEncryptionAlgorithm) {
        this.keyEncryptingKey = keyEncryptingKey;
        this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
    }
    
    /**
     * Gets the explicit KeyInfo for the key used in encryption of requests.
     * This setting is optional.
     * 
     * @see #setEncryptingKeyInfo
     */
    public KeyInfo getEncryptingKeyInfo() {
        return encryptingKeyInfo;
    }
    
    /**
     * Sets an explicit KeyInfo for the key used in encryption of requests.
     * This setting is optional.
     * 
     * @see #getEncryptingKeyInfo
     */
    public void setEncryptingKeyInfo(KeyInfo encryptingKeyInfo) {
        this.encryptingKeyInfo = encryptingKeyInfo;
    }

    /**
     * Gets the decryption key for this transport. The key must match
     * one of the keys used by the provider to encrypt the message, such as 
     * the public key in an SSL certificate.
     * 
     * @see #setDecryptingKey
     * @return a public or private key, or possibly null.
     */
    public Key getDecryptingKey() {
        return decryptingKey;
    }
    
    /**
     * Sets the decryption key for this transport. The key must match
     * one of the keys used by the provider to encrypt the message, such as 
     * the public key in an SSL certificate. It is typically the private 
     * key matching the certificate provided to the requestor for signing
     * requests and thus getting signed responses.
     * 
     * @see #getDecryptingKey
     * @param decryptingKey a public or private key.
     */
    public void setDecryptingKey(Key decryptingKey) {
        this.decryptingKey = decryptingKey;
    }
    
    /**
     * Gets the trust verifier to use when validating responses.
     * 
     * @see #setTrustVerifier
     */
    public TrustVerifier getTrustVerifier() {
        return verifier;
    }
    
    /**
     * Sets the trust verifier to use when validating responses,
     * both signatures and SSL transport.
     * 
     * @see #getTrustVerifier
     */
    public void setTrustVerifier(TrustVerifier verifier) {
        this.verifier = verifier;
        this.httpsTrustAdapter = null;
    }
    
    /**
     * Gets the signing private key to use when signing requests and 
     * performing SSL client authentication, if any.
     * 
     * @see #setSigningPrivateKey
     * @see #getSigningPublicKey
     */
    public PrivateKey getSigningPrivateKey() {
        return privKey;
    }
    
    /**
     * Gets the signing public key to use when signing requests and 
     * performing SSL client authentication. Returns the public key
     * of the certificate, if a certificate was set with
     * {@link #setSigningCertificate setSigningCertificate()}.
     * If this was not the case, it returns the public key set with
     * {@link #setSigningPublicKey setSigningPublicKey()} or <code>null</code>
     * if none was set.
     * 
     * @see #getSigningCertificate
     * @see #setSigningPublicKey
     */
    public PublicKey getSigningPublicKey() {
        if (this.cert != null)
            return cert.getPublicKey();
        else
            return this.pubKey;
    }
    
    /**
     * Gets the signing certificate to use when signing requests and 
     * performing SSL client authentication.
     * 
     * @see #setSigningCertificate
     */
    public X509Certificate getSigningCertificate() {
        return cert;
    }
    
    /**
     * Sets the signing private key to use when signing requests and 
     * performing SSL client authentication.
     * 
     * @see #getSigningPrivateKey
     */
    public void setSigningPrivateKey(PrivateKey signingPrivateKey) {
        this.privKey = signingPrivateKey;
        this.httpsTrustAdapter = null;
    }

    /**
     * Sets the signing public key to use when signing requests and when
     * performing SSL client authentication. If possible, use a certificate
     * instead, using {@link #setSigningCertificate setSigningCertificate()}.
     * 
     * @see #getSigningPublicKey
     * @see #setSigningCertificate
     */
    public void setSigningPublicKey(PublicKey signingPublicKey) {
        this.pubKey = signingPublicKey;
        this.cert = null;
        this.httpsTrustAdapter = null;
    }

    /**
     * Sets the signing certificate to use when signing requests and when 
     * performing SSL client authentication.
     * 
     * @see #getSigningCertificate
     */
    public void setSigningCertificate(X509Certificate signingCert) {
        this.cert = signingCert;
        this.pubKey = null;
        this.httpsTrustAdapter = null;
    }
    
    /**
     * Gets the SSL trust-validation flag: should the SSL connection 
     * be checked using the configured {@link org.xmltrustcenter.verifier.TrustVerifier trust verifier}.
     * 
     * @see #setSSLTrustVerification
     */
    public boolean getSSLTrustVerification() {
        return sslTrustVerification;
    }
    
    /**
     * Sets the SSL trust-validation flag: should the SSL connection 
     * be checked using the configured {@link org.xmltrustcenter.verifier.TrustVerifier trust verifier}.
     * The default is <code>false</code>.
     * 
     * @see #getSSLTrustVerification
     */
    public void setSSLTrustVerification(boolean verifyTrust) {
        this.sslTrustVerification = verifyTrust;
    }
    
    /**
     * Gets the SSL client-authentication flag: will the client 
     * authenticate itself over HTTPs using the configured
     * key and certificate.
     * 
     * @see #setSSLClientAuthentication
     */
    public boolean getSSLClientAuthentication() {
        return sslClientAuthentication;
    }
    
    /**
     * Sets the SSL client-authentication flag: will the client 
     * authenticate itself over HTTPs using the configured
     * key and certificate. The default is <code>false</code>.
     * 
     * @see #getSSLClientAuthentication
     */
    public void setSSLClientAuthentication(boolean authenticateClient) {
        this.sslClientAuthentication = authenticateClient;
    }
    
    /**
     * Gets the request-validation flag: should the request be validated
     * against an XML Schema before being sent to the provider.
     * 
     * @see #setRequestSchemaValidation
     */
    public boolean getRequestSchemaValidation() {
        return requestValidation;
    }
    
    /**
     * Sets the request-validation flag: should the request be validated
     * against an XML Schema before being sent to the provider. The default
     * is <code>false</code>.
     * 
     * @see #getRequestSchemaValidation
     */
    public void setRequestSchemaValidation(boolean validateRequest) {
        this.requestValidation = validateRequest;
    }
    
    /**
     * Gets the response-validation flag: should the response returned
     * from the provider be validated against an XML Schema.
     * 
     * @see #setResponseSchemaValidation
     */
    public boolean getResponseSchemaValidation() {
        return responseValidation;
    }
    
    /**
     * Sets the response-validation flag: should the response returned
     * from the provider be validated against an XML Schema. The default
     * is <code>false</code>.
     * 
     * @see #getResponseSchemaValidation
     */
    public void setResponseSchemaValidation(boolean validateResponse) {
        this.responseValidation = validateResponse;
    }

    /**
     * Removes all HTTP headers set with {@link #setHTTPRequestHeader} 
     * from future requests.
     */
    public void clearHTTPRequestHeaders() {
        this.httpRequestHeaders.clear();
    }
    
    /**
     * Sets an HTTP header to be used on future requests. This header
     * will remain in future requests until removed using {@link 
     * #clearHTTPRequestHeaders}. Header names are case insensitive.
     * 
     * @param name name of the HTTP header.
     * @param value value of the HTTP header.
     */
    public void setHTTPRequestHeader(String name, String value) {
        this.httpRequestHeaders.put(name.toLowerCase(),value);
    }
    
    /**
     * Returns an {@link java.util.Iterator iterator} of the defined HTTP
     * request headers.
     */
    public Iterator getHTTPRequestHeaders() {
        return this.httpRequestHeaders.entrySet().iterator();
    }
    
    /**
     * Gets the value of an HTTP response header from the last received
     * response message.
     */
    public String getHTTPResponseHeader(String name) {
        if (httpResponseHeaders != null) {
            for (int i = 0; i < httpResponseHeaders.length; i += 2)
                if (name.equalsIgnoreCase(httpResponseHeaders[i]))
                    return httpResponseHeaders[i + 1];
            return null;
        } else {
            return null;
        }
    }
    
    /**
     * Gets an array of the defined HTTP response headers.
     */
    public String[] getHTTPResponseHeaders() {
        return httpResponseHeaders;
    }
    
    /**
     * Gets the pieces of the most recently processed message that could
     * be validated.
     * 
     * @see #setResponseValidityExceptionsAllowed
     */
    public MessageValidity[] getResponseValidity() {
        MessageValidity[] v = new MessageValidity[responseValidity.size()];
        responseValidity.toArray(v);
        return v;
    }
    
    /**
     * Gets the flag to allow exceptions to be thrown during validation
     * of responses. If enabled, such exceptions are caught and can be examined
     * afterwards through the method {@link #getResponseValidity}.
     */
    public boolean getResponseValidityExceptionsAllowed() {
        return responseValidityExceptionsAllowed;
    }
    
    /**
     * Sets the flag to allow exceptions to be thrown during validation
     * of responses. If enabled, such exceptions are caught and can be examined
     * afterwards through the method {@link #getResponseValidity}.
     */
    public void setResponseValidityExceptionsAllowed( boolean responseValidityExceptionsAllowed ) {
        this.responseValidityExceptionsAllowed = responseValidityExceptionsAllowed;
    }
    
    /* (non-Javadoc)
     * @see com.fentelor.messaging.XmlTransport#send(com.fentelor.messaging.XmlRequest)
     */
    public XmlResponse send(XmlRequest request) 
             throws InsecureTransportException, IOException, Exception {
        return sendRequest(request);
    }

    /* (non-Javadoc)
     * @see com.fentelor.messaging.XmlTransport#sendRequest(com.fentelor.messaging.XmlRequest)
     */
    public XmlResponse sendRequest(XmlRequest request) 
            throws InsecureTransportException, IOException, XmlMessageException {
        
        MessageProvider provider = request.getProvider();
        PrivateKey signKey = getSigningPrivateKey();
        PublicKey signPublic = getSigningPublicKey();
        X509Certificate signCert = getSigningCertificate();
        MessageSecurity security = getMessageSecurity();
        
        responseValidity.clear();
        clearContext();
        
        TrustVerifier trustVerifier = getTrustVerifier();
        if (trustVerifier == null) {
            trustVerifier = provider.getDefaultTrustVerifier();
            if (trustVerifier == null)
                throw new IllegalStateException("TrustVerifier not available");
        }
        activeTrustVerifier = trustVerifier;

        if (getSSLClientAuthentication() && signKey != null && signCert != null) {
            if (httpsTrustAdapter == null) {
                //  Check the server cert against the trust verifier
                //  during the SSL handshake
                try {
                    httpsTrustAdapter = new HttpsTrustAdapter(
                        trustVerifier,
                        signKey,
                        new X509Certificate[] { signCert } );
                } catch (GeneralSecurityException e) {
                    throw new XmlMessageException( e );
                }
            }
        } else {
            httpsTrustAdapter = null;
        }
        provider.checkTransport( this, request );
        
        //  Sign request message
        Document requestDoc = request.getXML();
        if (security == null) {
            XPath signLoc = provider.getRequestSignatureLocation(requestDoc);
            if (signKey != null && signLoc != null && !getSSLClientAuthentication()) {
                requestDoc = signRequestBody(requestDoc, 
                                             signKey, signPublic, signCert,
                                             signLoc, 
                                             provider.getRequestSignatureInsertBefore(requestDoc));
            }
        }
        
        Document[] schemaDocs = provider.getSchemaDocuments();
            
        //  Validate request unless disabled
        if (schemaDocs != null && getRequestSchemaValidation())
            schemaValidateRequest(requestDoc, schemaDocs);
        
        //  Add envelope to request message, e.g. SOAP body.
        requestDoc = addRequestEnvelope(requestDoc);
        
        if (security != null) {
            //  Sign and/or Encrypt request message according to advanced SOAP security model.
            requestDoc = signAndEncryptRequest(requestDoc, security);
        } else {
            //  Encrypt request message body according to transport model (WSS)
            Key encKey = getEncryptingKey();
            AlgorithmType encAlg = getEncryptionAlgorithm();
            if (encKey != null) {
                Key keyEncKey = getKeyEncryptingKey();
                KeyInfo keyInfo = getEncryptingKeyInfo();
                if (keyEncKey == null && keyInfo == null) {
                    requestDoc = encryptRequestBody(requestDoc,
                                                    encKey, encAlg);
                    
                } else {
                    AlgorithmType keyEncAlg = getKeyEncryptionAlgorithm();
                    requestDoc = encryptRequestBody(requestDoc,
                                                    encKey, encAlg,
                                                    keyEncKey, keyEncAlg,
                                                    keyInfo);
                }
    		}
            
            //  Sign request message as WSS SOAP envelope
            if (signKey != null && !getSSLClientAuthentication()) {
               requestDoc = signRequestEnvelope(requestDoc, 
                    			 		     signKey, signPublic, signCert);
            }
        }
        
        PrintStream log = getLogOutput();
        if (log != null) {   
            logRequest(requestDoc, log );
        }

        // Send the request
        Document responseDoc = call(requestDoc);
        
        if (log != null && !getLogRawResponse()) {
            logResponse(responseDoc, log);
        }
        
        if (security != null) {
            //  Verify and/or decrypt response message according to advanced SOAP security model.
            responseDoc = verifyAndDecryptResponse(responseDoc,security,trustVerifier);
        } else {
            //  Verify and/or decrypt response message according to transport model (WSS)
            verifyResponseEnvelope(responseDoc,trustVerifier);
            
            Key decKey = getDecryptingKey();
            if (decKey != null) {
                responseDoc = decryptResponseBody(responseDoc, decKey);
            }
        }
        
        //  Remove SOAP envelope, check SOAP fault, etc.
        responseDoc = removeResponseEnvelope(responseDoc);
        
        //  Validate response unless disabled
        if (schemaDocs != null && getResponseSchemaValidation())
            schemaValidateResponse(responseDoc, schemaDocs);
        
        //  Verify signed response message
        if (security == null) {
            XPath verifyLoc = provider.getResponseSignatureLocation(responseDoc);
            if (verifyLoc != null) {
                verifyResponseBody(responseDoc, trustVerifier, verifyLoc);
            }
        }
        
        //  Build the response object from the response document
        return request.makeResponse(responseDoc);
    }
    
    
    /**
     * Clears the HTTP response headers. Overriding subclasses must
     * call this method to reset any transport state.
     */
    protected void clearContext() {
        httpResponseHeaders = null;
    }
    
    /**
     * Signs a request message according to the transport model (WS-Security).
     * Override this method to modify the default behavior, e.g. by wrapping the
     * XML document in a SOAP envelope and signing it afterwards. 
     */
    protected Document signRequestBody( Document request, 
                                      PrivateKey signingPrivateKey, PublicKey signingPublicKey, X509Certificate signingCert,
                                      XPath signatureLocation, boolean insertBefore)
    	throws XmlMessageException {
    	    
    	try {
    	    Signer signer;
    	    if (signingCert != null) {
    	        signer = new Signer(request, signingPrivateKey, signingCert);
    	    } else if (signingPublicKey != null) {
    	        signer = new Signer(request, signingPrivateKey, signingPublicKey);
    	    } else {
    	        signer = new Signer(request, signingPrivateKey);
    	    }
            
    		return signer.sign(signatureLocation, insertBefore);
    		
    	} catch (Exception e) {
    		throw new XmlMessageException(e, request);
    	}
    }
    
    /**
     * Verifies a signed response message according to the transport model (WS-Security)
     * and the set TrustVerifier. Override this method to modify the default behavior,
     * e.g. by unwrapping a SOAP envelope. 
     */    
    protected void verifyResponseBody( Document response, TrustVerifier trustVerifier, 
                                       XPath signatureLocation)
      throws XmlMessageException {
        try {
            DOMCursor c = new DOMCursor(response);
            
            if (!c.moveToXPath(signatureLocation)) {
                if (!getSSLTrustVerification() && !getResponseValidityExceptionsAllowed()) {
                	// no signature in the response
                	trustVerifier.verifyTrust();
                }
            } else {
                Verifier sigVerifier = new Verifier(response, signatureLocation);
                PublicKey key = sigVerifier.getVerifyingKey();
                X509Certificate[] chain = sigVerifier.getCertificateChain();
                
                KeyInfo keyInfo = new KeyInfo();
                if (chain != null && chain.length > 0)
                    keyInfo.setCertificateChain(chain);
                else if (key != null)
                    keyInfo.setKeyValue(key);
                
                MessageValidity validity = new MessageValidity(response, "signature", keyInfo, null, 
                                                               c.getElement(), sigVerifier.getReferencedElements());
                responseValidity.add(validity);
                
                if (key == null) {
                    SignatureException e = new SignatureException("missing public key in signature"); 
                    validity.setInvalid(e);
                    if (getResponseValidityExceptionsAllowed())
                        return;
                    throw e;
                }
                
                // check the signature
                if (!sigVerifier.verify(key)) {
                    SignatureException e = new SignatureException("signature value does not verify"); 
                    validity.setInvalid(e);
                    if (getResponseValidityExceptionsAllowed())
                        return;
                    throw e;
                }
                
                // check certificate chain
                try {
                    keyInfo.verifyTrust(trustVerifier);
                } catch (TrustVerificationException e) {
                    validity.setInvalid(e);
                    if (getResponseValidityExceptionsAllowed())
                        return;
                    throw e;
                }
            }				
        } catch (Exception e) {
            throw new XmlMessageException(e, response);
        }
    }
    
    /**
     * Invoked during {@link #send(XmlRequest) send}() to validate the request
     * against an XML Schema. SOAP-wrapped messages are validated against
     * their SOAP body. 
     */
    protected void schemaValidateRequest(Document request, Document[] schemaDocs) 
        throws XmlMessageException {
        schemaValidate(request, schemaDocs);
    }
    
    /**
     * Invoked during {@link #send(XmlRequest) send}() to validate the response
     * against an XML Schema. SOAP-wrapped messages are validated against
     * their SOAP body. 
     */
    protected void schemaValidateResponse(Document response, Document[] schemaDocs) 
        throws XmlMessageException {
        schemaValidate(response, schemaDocs);
    }
    
    /**
     * Validates a given instance document against the provider XML Schemas. Caches
     * the provider schemas in a {@link com.fentelor.schema.SchemaValidator SchemaValidator}. 
     */
    private void schemaValidate(Document instance, Document[] schemata) 
        throws XmlMessageException {
            
        try {
            if (cachedSchemata != schemata) {
                cachedValidator = new SchemaValidator(schemata);
                cachedSchemata = schemata;
            }
            
            String err = cachedValidator.validate(instance);
            if (err != null)
                throw new XmlMessageException(err);
            
        } catch (SchemaLoaderException e) {
            throw new XmlMessageException(e.toString());
        }
    }
    
    /**
     * Adds the message-specific envelope such as the SOAP body,
     * if any. Be sure to use the {@link SOAPMessage#wrap wrap}() 
     * method on <code>SOAPMessage</code>.
     * 
     * <p>This method is called by the {@link #send(XmlRequest) send}
     * method.
     * </p>
     * 
     * @param   request - the XML document to be added to an envelope.
     * @return  a new document containing the <code>request</code>
     *          wrapped in an envelope, or the <code>request</code>
     *          document itself.
     */
    protected Document addRequestEnvelope(Document request) throws XmlMessageException {
        return request;
    }
    
    /**
     * Removes the message-specific envelope from a response. If there
     * is a SOAP body, returns the contents of the SOAP body. 
     * Be sure to use the {@link SOAPMessage#unwrap unwrap}() 
     * method on <code>SOAPMessage</code>.
     * 
     * <p>This method is called by the {@link #send(XmlRequest) send}
     * method.
     * </p>
     * 
     * @param   response - the XML document to be unwrapped.
     * @return  a new document containing the <code>response</code>
     *          body, or the <code>response</code> document itself.
     */
    protected Document removeResponseEnvelope(Document response) 
        throws XmlMessageException {
        return response;
    }
    
    /**
     * Signs a request message according to the message model (WS-Security).
     * Wraps the request within a SOAP envelope and signs it according to the
     * WS-Security specifications. You must use the {@link 
     * SOAPMessage#signAndEncrypt signAndEncrypt}() method on 
     * <code>SOAPMessage</code> to perform signing and encryption of SOAP envelopes.
     * 
     * <p>This method is called by the {@link #send(XmlRequest) send}
     * method.
     * </p>
     * 
     * @param   request - the XML document to be added to an envelope.
     * @param   signingPrivateKey - the private key used for signing.
     *          Corresponds to the public-key certificate that will be included
     *          in the SOAP message. Must match <code>signingPublicKey</code>.
     * @param   signingPublicKey - the public key to be included
     *          in the SOAP message.
     * @return  a new document containing the <code>request</code>
     *          wrapped in an envelope, or the <code>request</code>
     *          document itself.
     */    
    protected Document signRequestEnvelope(Document request, 
                                     PrivateKey signingPrivateKey, PublicKey signingPublicKey, X509Certificate signingCert)
      throws XmlMessageException {
        return request;
    }
    
    /**
     * Verifies a signed, enveloped response message according to the message model (WS-Security)
     * and the set TrustVerifier. You must use the {@link 
     * SOAPMessage#verifyAndDecrypt verifyAndDecrypt()} method on <code>SOAPMessage</code>
     * to perform signing, verification, encryption and decryption.
     * 
     * <p>This method is called by the {@link #send(XmlRequest) send}
     * method.
     * </p>
     * 
     * @param   response - the XML document to be verified.
     * @throws  XmlMessageException if verification of signature
     *          or trust fails.
     */        
    protected void verifyResponseEnvelope( Document response, TrustVerifier verifier) 
      throws XmlMessageException {
    }
    
    /**
     * Encrypts a request message according to the transport model (WS-Security).
     * You must use the {@link 
     * SOAPMessage#signAndEncrypt signAndEncrypt()} method on <code>SOAPMessage</code>
     * to perform signing and encryption of SOAP enveloped messages.
     * 
     * <p>This method is called by the {@link #send(XmlRequest) send}
     * method.
     * </p>
     * 
     * @param   request - the XML document to be added to an envelope.
     * @param   encryptingKey - the public key to use for encryption.
     *          This may be the public key contained in an X509V3 
     *          public key certificate, or a <code>javax.crypto.SecretKey</code>
     *          instance.
     * @return  a new document containing the encrypted <code>request</code>
     *          wrapped in an envelope, or the <code>request</code>
     *          document itself.
     */    
    protected Document encryptRequestBody( Document request, 
                                           Key encryptingKey, AlgorithmType encryptionAlgorithm)
      throws XmlMessageException {
        return request;    
    }
    
    /**
     * Encrypts a request message according to the transport model (WS-Security).
     * You must use the {@link 
     * SOAPMessage#signAndEncrypt signAndEncrypt()} method on <code>SOAPMessage</code>
     * to perform signing and encryption of SOAP enveloped messages.
     * 
     * <p>This method is called by the {@link #send(XmlRequest) send}
     * method.
     * </p>
     * 
     * @param   request - the XML document to be added to an envelope.
     * @param   encryptingKey - the public key to use for encryption.
     *          This may be the public key contained in an X509V3 
     *          public key certificate, or a <code>javax.crypto.SecretKey</code>
     *          instance.
     * @return  a new document containing the encrypted <code>request</code>
     *          wrapped in an envelope, or the <code>request</code>
     *          document itself.
     */    
    protected Document encryptRequestBody( Document request, 
                                           Key encryptingKey, AlgorithmType encryptionAlgorithm,
                                           Key keyEncryptingKey, AlgorithmType keyEncryptionAlgorithm, 
                                           KeyInfo keyInfo)
      throws XmlMessageException {
        return request;    
    }
    
    /**
     * Decrypts a response message according to the transport model (WS-Security).
     * You must use the {@link 
     * SOAPMessage#verifyAndDecrypt verifyAndDecrypt()} method on <code>SOAPMessage</code>
     * to perform signing, verification, encryption and decryption.
     * 
     * <p>This method is called by the {@link #send(XmlRequest) send}
     * method.
     * </p>
     * 
     * @param   response - the XML document to be decrypted.
     * @param   decryptingKey - the key to use for decryption.
     *          This may be the private key contained in an X509V3 
     *          public key certificate, or a <code>javax.crypto.SecretKey</code>
     *          instance.
     * @throws  XmlMessageException if decryption fails.
     */    
    protected Document decryptResponseBody( Document response, Key decryptingKey )
      throws XmlMessageException {
        return response;    
    }
    
    /**
     * Signs and/or encrypts a request message using the SOAPMessage class.
     *
     * @param   request - the XML document to be added to an envelope.
     * @return  a new document containing the secured <code>request</code>
     *          wrapped in an envelope, or the <code>request</code>
     *          document itself.
     */    
    private Document signAndEncryptRequest(Document request, MessageSecurity security) 
        throws XmlMessageException {
    
        PrivateKey signPrivKey = getSigningPrivateKey();
        Key encKey = getEncryptingKey();
        
        if (signPrivKey == null && encKey == null)
            return request;
        
        try {
            SigningKey signingKey = null;
            KeyInfo signingKeyInfo = null;
            if (signPrivKey != null) {
                signingKey = SigningKeyFactory.makeSigningKey(signPrivKey);
                signingKeyInfo = new KeyInfo();
                X509Certificate signCert = getSigningCertificate();
                if (signCert != null) { 
                    signingKeyInfo.setCertificate(signCert);
                } else {
                    PublicKey signPublic = getSigningPublicKey();
                    if (signPublic != null)
                        signingKeyInfo.setKeyValue(signPublic);
                }
            }
            
            AlgorithmType encAlg = null;
            KeyInfo encKeyInfo = null;
            Key keyEncKey = null;
            AlgorithmType keyEncAlg = null;
            if (encKey != null) {
                encAlg = getEncryptionAlgorithm();
                encKeyInfo = getEncryptingKeyInfo();
                keyEncKey = getKeyEncryptingKey();
                keyEncAlg = getKeyEncryptionAlgorithm();
            }
                
            SOAPMessage msg = new SOAPMessage(request,security);
            msg.signAndEncrypt(signingKey,signingKeyInfo,
                               encKey,encAlg,
                               keyEncKey, keyEncAlg,
                               encKeyInfo);
            return msg.getDocument();
        } catch (GeneralSecurityException e) {
            throw new XmlMessageException(
                    "Could not sign/encrypt request body", e, request);
        }
    }
    
    
    /**
     * Verifies and/or decrypts a response message using the SOAPMessage class.
     *
     * @param   response - the XML document to be verified and decrypted.
     * @return  a new document containing the original <code>request</code>, but 
     *          unwrapped, decrypted and verified, or the <code>response</code>
     *          document itself.
     * @throws  XmlMessageException if verification of signature
     *          or trust fails.
     */    
    private Document verifyAndDecryptResponse(Document response, MessageSecurity security, 
                                              TrustVerifier trustVerifier) 
        throws XmlMessageException {
    
        Key decKey = getDecryptingKey();
        
        if (trustVerifier == null && decKey == null)
            return response;
        
        try {
            SOAPMessage msg = new SOAPMessage(response,security);
            msg.verifyAndDecrypt(trustVerifier, null, decKey, null);            
            return msg.getDocument();
        } catch (GeneralSecurityException e) {
            throw new XmlMessageException(
                    "Could not verify/decrypt response body", e, response);
        }
    }
    
    /**
     * Logs a request to logging target. Will be called during {@link 
     * #send(XmlRequest) send}() unless disabled through {@link #setLogOutput
     * setLogOutput()}.
     * 
     * @see #logResponse
     */
    protected void logRequest(Document request, PrintStream log) {
        try {
            logCounter++;
            log.println("Request message #" + logCounter);
            log.println("------------------------------------------------");
            xmlres.publish(request, log, XMLResource.FORMAT_PRETTY_XML);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Logs a response to a logging target. Will be called during {@link 
     * #send(XmlRequest) send}() unless disabled through {@link #setLogOutput
     * setLogOutput()}.
     * 
     * @see #logRequest
     */
    protected void logResponse(Document response, PrintStream log) {
        try {
            log.println("Reply message #" + logCounter);
            log.println("------------------------------------------------");
            xmlres.publish(response, log, XMLResource.FORMAT_PRETTY_XML);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Actually does the communication with the service over HTTP, using the 
     * specified request as input. Subclasses can modify the communication
     * through the {@link #beforeConnect beforeConnect}/
     * {@link #afterConnect afterConnect} callbacks.
     * 
     * @see #beforeConnect
     * @see #afterConnect
     */
    public Document call(Document request) throws IOException {
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        xmlres.publish(request, baos);
        byte[] bytes = baos.toByteArray();

        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
 
        if ("https".equals(url.getProtocol())) {
            if (disableHostnameVerification)
                HttpsTrustAdapter.disableHostnameVerification(conn);
            if (httpsTrustAdapter != null) {
                try {
                	httpsTrustAdapter.bindToConnection(conn);
                } catch (GeneralSecurityException e) {
                    throw new IOException(e.toString());
                }
            }
        }
 
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        // The type of a SOAP message must be text/xml -- do not refactor
        conn.setRequestProperty("Content-Type", "text/xml");
        if (SOAPMessage.isSOAPMessage(request))
        	conn.setRequestProperty("SOAPAction","");
        conn.setRequestProperty("Accept", "application/xml, text/xml");
        
        //  Add custom request headers set with setHTTPRequestHeader, if any
        for (Iterator i = getHTTPRequestHeaders(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry)i.next();
            conn.setRequestProperty((String)entry.getKey(), (String)entry.getValue());
        }
        
        //  Call generic connect method
        beforeConnect(conn);
        
        //  Write request XML
        conn.setRequestProperty("Content-Length", ""+bytes.length);
        conn.connect();
        OutputStream out = conn.getOutputStream();
        out.write(bytes);
        out.close();
        
        //  Read response XML; a SOAP fault may come with status 500
        InputStream rawIn = null;
        try {
            rawIn = conn.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR && conn.getErrorStream() != null
                ? conn.getErrorStream() : conn.getInputStream();
            InputStream in = rawIn;

            //  Get the peer SSL certificates while the connection is open
            X509Certificate[] certs;
            try {
                certs = HttpsTrustAdapter.getServerCertificates(conn);
            } catch (Exception e) {
                throw new IOException( e.toString() );
            }

            if (getLogRawResponse()) 
                in = logRawResponse(in, conn.getContentLength());

            Document response = xmlres.parseXML(in, false);
            
            //  Call transport-specific connect method (e.g. handShake)
            afterConnect(conn);

            //  Save header-data for getHTTPResponseHeader method
            int headerCount = 0;
            while (conn.getHeaderFieldKey(headerCount+1) != null)
                ++headerCount;
            httpResponseHeaders = new String[headerCount*2];
            for (int i = 0; i < headerCount; ++i) {
                httpResponseHeaders[i*2] = conn.getHeaderFieldKey(i+1);
                httpResponseHeaders[i*2+1] = conn.getHeaderField(i+1);
            }
            
            //  If SSL with server cert, verify certificates against trust verifier
            if (certs != null) {
                KeyInfo keyInfo = new KeyInfo();
                keyInfo.setCertificateChain(certs);
                MessageValidity validity = new MessageValidity(response, "transport", keyInfo, null);
                responseValidity.add(validity);

                TrustVerifier trustVerifier = getTrustVerifier();
                if (trustVerifier == null)
                    trustVerifier = activeTrustVerifier;
                if (trustVerifier != null && getSSLTrustVerification()) {
                    try {
                        keyInfo.verifyTrust(trustVerifier);
                    } catch (TrustVerificationException e) {
                        validity.setInvalid(e);
                        if (getResponseValidityExceptionsAllowed())
                            return response;
                        throw new IOException( e.toString() );
                    }
                }
            }
            
            return response;
        } finally {
            if (rawIn != null)
                rawIn.close();
            conn.disconnect();
        }
    }
    
	protected InputStream logRawResponse( InputStream input, int inputLength )
		throws IOException {
	    
		PrintStream log = getLogOutput();
		if (log == null)
			return input;
		
		log.println("Raw response message #" + logCounter);
		log.println("------------------------------------------------");
		
		byte[] data;
		if (inputLength >= 0) {
		    data = new byte[inputLength];
		    for (int i = 0; i < inputLength; ++i)
		        data[i] = (byte)input.read();
		} else {
			// Content-Length not defined
		    ByteArrayOutputStream out = new ByteArrayOutputStream();
		    for (;;) {
		    	int c = input.read();
		    	if (c < 0)
		    		break;
		    	out.write(c);
		    }
		    data = out.toByteArray();
		}
		log.println(new String(data));
		  	
		return new ByteArrayInputStream(data);
	}

    /**
     * Override this method to perform any processing that must be done
     * before the request is actually sent to the provider, e.g. insert 
     * authentication headers.
     *  
     * @param connection the open connection which communicates with the service.
     * @throws IOException if an error occurs during connection.
     * 
     * @see #afterConnect
     */
    protected void beforeConnect(URLConnection connection) throws IOException {}
    
    /**
     * Override this method to perform any processing that must be done
     * after the request has been sent to the provider, e.g. capture
     * authentication headers.
     * 
     * @param connection the open connection which communicates with the service.
     * @throws IOException if an error occurs during connection.
     * 
     * @see #beforeConnect 
     */
    protected void afterConnect(URLConnection connection) throws IOException {}

    
    /* (non-Javadoc)
     * @see com.fentelor.messaging.XmlTransportSecurity#isTransportPrivate()
     */
    public boolean isTransportPrivate() {
        return (getUrl() != null && "https".equals(getUrl().getProtocol())) ||
        	   (getEncryptingKey() != null && getEncryptionAlgorithm() != null && getDecryptingKey() != null); 
    }
    
}
