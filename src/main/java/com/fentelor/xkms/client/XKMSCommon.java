package com.fentelor.xkms.client;

import com.prinenex.xpath.XPathAPI;
import com.fentelor.digsig.keys.XKeyInfo;
import com.fentelor.digsig.keys.XRSAKeyValue;
import com.fentelor.messaging.AbstractTransport;
import com.fentelor.messaging.MessageProvider;
import com.fentelor.messaging.XmlMessageException;
import com.fentelor.messaging.XmlRequest;
import com.fentelor.messaging.XmlResponse;
import com.fentelor.resource.DOMOperations;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.resource.XMLResource;
import com.fentelor.uuid.UUID;
import com.fentelor.xenc.EncryptedKey;
import com.fentelor.xenc.InitializationException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class contains common functionality shared by various requests.
 */

class XKMSCommon extends XKMSRequest {

  /**
   * The request document
   */
  Document request = null; 
  XKMSAuthInfo ai = null;  
  boolean returnPrivateKey = false;
  
  //
  // request types
  //
  final static int UNKNOWN = -1;
  final static int REGISTER = 0;
  final static int REVOKE = 1;
  final static int RECOVER = 2;  
  int request_type = UNKNOWN;

  private String requestUUID;

  private String requestKeyName;
  private PublicKey requestKeyValue;

  //
  // XML resource used to create documents.
  //
  static XMLResource xml = ResourceFactory.getXMLResource();

  //
  // public key of TRUST Point that is sent to client with this jar file
  //
  private static PublicKey responseVerifyingKey = null;
  
  final private static SigningTransport signingTransport = new SigningTransport(); // used only to sign requests

  // Called upon to perform general operations on DOM tree.
  final static DOMOperations ops = DOMOperations.getInstance();

  // Scope element holding the namespace prefixes used in XPath expressions
  final static Element xpathScope = ops.appendElementByExpandedName(xml.createDocument(), 
									    null, 
									    null, 
									    "x"); 
  
  static {
    ops.setNamespace(xpathScope, "xkms", "http://www.xkms.org/schema/xkms-2001-01-20");
    ops.setNamespace(xpathScope, "dsig", "http://www.w3.org/2000/09/xmldsig#");
  }

  static Element addXKMSElement(Node parent, String localName) {
    return ops.appendElementByExpandedName(parent, 
					   "http://www.xkms.org/schema/xkms-2001-01-20",
					   "k", 
					   localName); 
  }

  static void setXKMSAttribute(Element parent, String localName, String value) {
    ops.setAttributeByExpandedName(parent, 
				   null, 
				   null, 
				   localName, 
				   value);
  }

  
  static PublicKey getResponseVerifyingKey() throws IOException, NoSuchAlgorithmException, InvalidKeySpecException{
    if (responseVerifyingKey == null) {
      Class cls = XKMSCommon.class;      
      InputStream is = cls.getResourceAsStream("trustpoint.pilot"); 
      if (is == null) is = cls.getResourceAsStream("trustpoint.prod");
      if (is == null) is = cls.getResourceAsStream("XKMSVerifyingKey.dat");
      if (is == null) throw new MissingResourceException("Missing trustpoint resource", cls.getName(), "trustpoint.prod");
      byte[] pubkeydata = is.readAllBytes();
      is.close();
      X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(pubkeydata);
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      responseVerifyingKey = keyFactory.generatePublic(pubKeySpec);
    }
    return responseVerifyingKey;
  }

  private static PublicKey getResponseVerifyingKey(String filename) throws FileNotFoundException, IOException, NoSuchAlgorithmException, InvalidKeySpecException {
    InputStream is = new FileInputStream(new File(filename));
    int pubkeySize = is.available();
    byte[] pubkeydata = new byte[pubkeySize];
    is.read(pubkeydata);
    is.close();
    X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(pubkeydata);
    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
    return keyFactory.generatePublic(pubKeySpec);
  }

  static void addRespondString(Document reqMsg, String stringVal) {

    // Add the Respond part to the XML document.

    Element respond = (Element) XPathAPI.evaluateToNode("//xkms:Respond",
							reqMsg,
							xpathScope); 
    if (respond != null) {
      Element stringE = addXKMSElement(respond, "string");
      stringE.appendChild(reqMsg.createTextNode(stringVal));
    }
  }

  static void addRespondStrings(Node parent, String[] responses) {

    // add one Respond string element with text of each string in responses.

    Element respond = addXKMSElement(parent, "Respond");
    for (int i = 0; i < responses.length; i++) {
      Element string = addXKMSElement(respond, "string");
      string.appendChild(parent.getOwnerDocument().createTextNode(responses[i]));
    }
  }

  /**
   * Signs the <code>doc</code> request with <code>signingKey</code>.
   *
   * @return the signed document
   *
   * @exception com.fentelor.xkms.client.XKMSIllegalArgumentException
   * if a problem occurs
   *
   */
  static Document signRequest(Document doc, KeyPair signingKey) throws XKMSIllegalArgumentException {
    return signingTransport.signRequest(doc, signingKey);

  }

  /**
   * Checks that the transaction ID of the request is the same
   * as that of the response, otherwise an exception is thrown.
   *
   * @param verDoc a <code>Document</code> value
   * @param requestUUID a <code>String</code> value
   * @param xpathToTransactionID a <code>String</code> value
   * @exception XKMSMalformedResponseException if the response
   * document has a different or no transaction ID
   */
  static void verifyTransactionID(Document verDoc, String requestUUID, String xpathToTransactionID) throws XKMSMalformedResponseException {
    // Make sure that the TransactionID in the request and response is the same.
    String responseUUID = null;
    Element tidElem = (Element) XPathAPI.evaluateToNode(xpathToTransactionID,
						 verDoc,
						 xpathScope); 
    // we have an element. Get its value.
    if (tidElem != null) responseUUID = ops.stringValueOfNode(tidElem);
    else {
      tidElem = (Element) XPathAPI.evaluateToNode("//xkms:ErrorDescription",
					    verDoc, 
					    xpathScope); 
      if (tidElem != null) {
        String text = ops.stringValueOfNode(tidElem);
        String label = "TransactionID:";
        int index = text.indexOf(label);
        if (index >= 0) {
          text = text.substring(index + label.length()).trim();
          index = text.indexOf(' ');
          if (index > 0) text = text.substring(0, index);
          responseUUID = text;
        }
      }
    }
    
    if (responseUUID == null) throw new XKMSMalformedResponseException("TransactionID of request (" + requestUUID + ") is missing in response", verDoc); 

    if (!(responseUUID.equals(requestUUID))) {
      throw new XKMSMalformedResponseException(
        "TransactionID of request (" + requestUUID + ") does not match response (" + responseUUID + ')',
        verDoc); 
    }
  }


  static String getStackTrace(Throwable e) {

    ByteArrayOutputStream buf = new ByteArrayOutputStream(500);
    PrintStream print = new PrintStream(buf, true);

    e.printStackTrace(print); 
    print.flush();
    return buf.toString();
  }



  static boolean compareKeyNames(String keyName1, String keyName2) {

    try { 
      if (keyName2 == null) return false;

      URL url1 = new URL(keyName1);
      URL url2 = new URL(keyName2);
      
      // the protocol, host, port and path must match. Otherwise, they are
      // different URLs
      
      if ((equals(url1.getProtocol(), url2.getProtocol()) == false)
          || (equals(url1.getHost(), url2.getHost()) == false)
          || (url1.getPort() != url2.getPort())
          || (equals(url1.getPath(), url2.getPath()) == false))
        return false;
      
      // we need to compare each field (if any) in the query. If any are missing,
      // we assume a match. Otherwise the field name and value pairs must match.
      
      HashMap map1 = getKeyNameFieldMap(url1);
      HashMap map2 = getKeyNameFieldMap(url2);
      
      for (Iterator i = map1.keySet().iterator(); i.hasNext(); ) {
        String key = (String)i.next();
        String val1  = (String)map1.get(key);
        String val2  = (String)map2.get(key);
        if (val1 == null || val2 == null) continue;
        
        if (val1.equals(val2) == false) return false;
      }
      
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  static boolean equals(Object o1, Object o2) {
    if (o1 == null) return (o2 == null);
    return o1.equals(o2);
  }

  static HashMap getKeyNameFieldMap(URL url) {
    // Get the query.
    String query = url.getQuery();
    if (query == null) query = "";
    StringTokenizer tokens = new StringTokenizer(query, "&=");

    HashMap map = new HashMap();

    while (tokens.hasMoreTokens()) {
      String name = tokens.nextToken(), value;
      // if there is no value, then there is no pair.

      if (tokens.hasMoreTokens()) value = tokens.nextToken();
      else break;

      // If the name is company, then it should be replaced with corp_company

      if (name.equals("company")) name = "corp_company";
      else if (name.equals("department")) name = "org_unit";

      map.put(name, value);
    }
    return map;
  }


  /**
   * Constructor used by subclasses to create a specified request
   * with the specified key as an XKMSKeyData.
   *
   * @exception XKMSIllegalArgumentException if a problem occurs
   */
  XKMSCommon(int opcode, XKMSKeyData kdata, XKMSAuthInfo auth, XKMSProcessInfo procinfo, boolean storeKey) throws XKMSIllegalArgumentException, XKMSException {

    // Create a Document and a processing instruction.
    Document registerMsg = xml.createDocument();
    
    
    registerMsg.createProcessingInstruction("xml", 
					    "version=\"1.0\" encoding=\"UTF-8\"");

    ai = auth;

    request_type = opcode;

    requestKeyName = kdata.getKeyName();
    requestKeyValue = kdata.getPublicKey();

    // Fill in the request XML.

    // Create the XKMS prefix and fill in attributes.
    Element top = addXKMSElement(registerMsg, "Register");

    Element keybinding = addXKMSElement(top, "Prototype");

    Element transID = addXKMSElement(keybinding, "TransactionID"); 
    Element status = addXKMSElement(keybinding, "Status"); 

    // save the random uuid to try to match the response.
    requestUUID = UUID.generate().toString();

    transID.appendChild(registerMsg.createTextNode(requestUUID)); 

    // Set the status according to the kind of request.
    switch (opcode) {
    case REGISTER: 
      returnPrivateKey = kdata.returningPrivateKey();
      status.appendChild(registerMsg.createTextNode("Valid")); 
      break;

    case REVOKE:
      status.appendChild(registerMsg.createTextNode("Invalid")); 
      break;

    case RECOVER:
      // the status for Recover requests is "Indeterminate"
      returnPrivateKey = true;
      status.appendChild(registerMsg.createTextNode("Indeterminate")); 
      break;

    default:
      throw new IllegalArgumentException("internal error");
    }

    String id = keybinding.getAttributeNS(null, "Id");

    // generate an Id if none is there yet.
    if (id == null || id.length() == 0) ops.setAttributeByExpandedName(keybinding, null, null, "Id", "refId_1");


    XKeyInfo xki = kdata.getKeyInfo(registerMsg);
    keybinding.appendChild(xki.getElement());

    // set the passphrase of the request (created for register requests)
    auth.setPassPhraseXML(registerMsg, 
                          keybinding, 
                          (opcode == REGISTER)); 
    
    if (storeKey) {
      EncryptedKey encryptedKey = new EncryptedKey(kdata.getPrivateKey()); 
      encryptedKey.setAuth(ai.getSharedSecret());
      try {
        encryptedKey.encrypt();
      } catch (InitializationException ie) {
        throw new XKMSIllegalArgumentException("Could not encrypt private key", ie.getXML(), ie); 
      }
      Document toAdd = encryptedKey.getXML();
      XMLResource xml = ResourceFactory.getXMLResource();
      Node n = xml.cloneWithOwner(registerMsg, toAdd.getDocumentElement(), true);
      Element prvate = addXKMSElement(keybinding, "Private"); 
      final String VERSION_TAG = "version";
      final String VERSION = "1";
      prvate.setAttributeNS(null, VERSION_TAG, VERSION);
      prvate.appendChild(n);
    }
    
    /****
         Now we add the AuthInfo using the XKMSAuthInfo object.
      ****/
    
    // there are two authinfo options which depend on whether a keypair is
    // supplied in the request.
    
    Element authInfo = addXKMSElement(top, "AuthInfo"); 

    // Now we must set the ProofOfPossession.
    Element rsaauth = null;

    if (kdata.returningPrivateKey()) rsaauth = addXKMSElement(authInfo, (opcode == REGISTER) ? "AuthServerInfo" : "AuthUserInfo");

    else {
      rsaauth = addXKMSElement(authInfo, "AuthUserInfo");
      auth.setProofOfPossession(xml, 
                                registerMsg, 
                                rsaauth, 
                                keybinding, 
                                procinfo,
                                kdata.getSpkiData(),
                                kdata); 
    }

    if (auth != null) auth.setSharedSecretXML(xml, registerMsg, rsaauth, keybinding); 


    Element respond    = addXKMSElement(top, "Respond"); 

    Element keyNameElem   = addXKMSElement(respond, "string"); 
    keyNameElem.appendChild(registerMsg.createTextNode("KeyName")); 
    Element keyValueElem   = addXKMSElement(respond, "string"); 
    keyValueElem.appendChild(registerMsg.createTextNode("KeyValue")); 

    if (returnPrivateKey) {
      Element privateElem = addXKMSElement(respond, "string"); 
      privateElem.appendChild(registerMsg.createTextNode("Private")); 
    }
    request = registerMsg;

  }


  /**
   * Parses the response of the registration service.
   * @exception XKMSMalformedResponseException if the response is malformed
   * @exception XKMSIllegalArgumentException if the shared secret is
   *  not valid
   * @exception XKMSServiceFailureException if the xkms service encountered an error
   */ 
  XmlResponse parseResults(XmlRequest req, Document regresult) throws XKMSMalformedResponseException, XKMSIllegalArgumentException, XKMSServiceFailureException, XKMSSignatureVerificationException {
    
      verifyTransactionID(regresult,
                          requestUUID, 
                          "/xkms:RegisterResult/xkms:Answer/xkms:KeyBinding/xkms:TransactionID");

    // the following code will extract the KeyInfo from the
    // result document. If one is returned.

    String mal = "Malformed response: "; 
    
    String auth = ai.getSharedSecret();
    
    
    boolean ok = true;
    Element  result = null;
    String text = null;
    
    if (regresult == null) {
      ok = false;
    } else {
      Element xgateresult = regresult.getDocumentElement();
      
      // there will be a Success or Fail code as text.
      
      result = ops.firstElementChild(xgateresult);
    
      if (result == null || !("Result".equals(ops.getLocalName(result)))) throw new XKMSMalformedResponseException(mal + "No Result element from registration server", regresult);

        text = ops.stringValueOfNode(result);
      }
      
      // without success, a failed response is returned
      
      if (ok == false || !("Success".equalsIgnoreCase(text))) {
          
        XmlResponse resp = null;
        switch (request_type) {
        case REGISTER:
          resp = new XKMSRegisterResponse(req, false, regresult, null, null);
          break;
          
        case REVOKE:
          resp = new XKMSRevokeResponse(req, false, regresult); 
          break;
          
        case RECOVER:
          resp = new XKMSRecoverResponse(req, false, regresult, null, null);
          break;
        }
        
        return resp;
      } else {
          
        String keyName = null;
        PrivateKey privateKey = null;
        PublicKey publicKey = null;
        XKeyInfo kinfo = null;
        
        // We still have some work to do.
        
        result = (Element) XPathAPI.evaluateToNode("//dsig:KeyInfo",
							     regresult,
							     xpathScope); 
          
        if (result == null) {
            
          throw new XKMSMalformedResponseException(
							      mal + "not exactly one KeyInfo element",
							      regresult); 
        }
       
        try {
            
          kinfo = new XKeyInfo(result);
    
            
          // now we get the XRSAKeyValue and get the RSA public key
            
          keyName = kinfo.getKeyName();
            
          XRSAKeyValue rsa = (XRSAKeyValue)kinfo.getKeyValue();
            
          if (keyName == null || rsa == null) throw new XKMSMalformedResponseException(mal + "missing KeyName or KeyValue element", regresult); 
            
          publicKey = rsa.getAsRSAPublicKey();

          // check that key name matches the one sent to the server.

          if ((requestKeyName != null) && (compareKeyNames(requestKeyName, keyName) == false) && (request_type != REGISTER))
            
            throw new XKMSMalformedResponseException(
									"request key name (" + 
									requestKeyName + 
									") response key name (" +
									keyName + 
									')',
									regresult); 
            
          if (requestKeyValue != null && (publicKey == null || (Arrays.equals(requestKeyValue.getEncoded(), publicKey.getEncoded()) == false))) {
            throw new XKMSMalformedResponseException(
									"request key value (" + 
									requestKeyValue + 
									") response key value (" +
									publicKey + 
									')',
                                                        regresult); 
          }
        } catch (NoSuchAlgorithmException nsae) {
          throw new XKMSIllegalArgumentException(nsae); 
        } catch (InvalidKeySpecException ikse) {
          throw new XKMSIllegalArgumentException(ikse); 
        }
          
        NodeList nl = null; 
        
        // now we'll decrypt the returned private key.
        
        if (returnPrivateKey) {
        
          try {
            EncryptedKey encryptedKey = EncryptedKey.fromDOM(regresult);
            if (encryptedKey == null) throw new XKMSMalformedResponseException(mal + "not exactly one EncryptedKey element", regresult); 
            encryptedKey.setAuth(auth);
            encryptedKey.decrypt();
            privateKey = encryptedKey.getPrivateKey();            
          } catch (Exception e) {
            throw new XKMSMalformedResponseException(e, regresult); 
          }
        } 
        XmlResponse resp = null;
        switch (request_type) {
          
        case REGISTER:
          resp = new XKMSRegisterResponse(req, ok, regresult, privateKey, kinfo); 
          break;
          
        case REVOKE:
          resp = new XKMSRevokeResponse(req, ok, regresult); 
          break;
          
        case RECOVER:
          resp = new XKMSRecoverResponse(req, ok, regresult, privateKey, keyName); 
          break;
        }
        
        return resp;
      }
  }


  /**
   * Transport used only for signing request documents.
   */
  static private class SigningTransport extends AbstractTransport {

    private SigningTransport() { 
      super(null);
    }
    
    /**
     * Signs the <code>doc</code> request with
     * <code>signingKey</code>.
     *
     * @return the signed document
     *
     * @exception com.fentelor.xkms.client.XKMSIllegalArgumentException
     * if a problem occurs.
     */
    private Document signRequest(Document doc, KeyPair signingKey) throws XKMSIllegalArgumentException { 
      try {
        MessageProvider provider = XKMSProvider.getDefaultProvider();
        return signRequestBody(doc, 
                               signingKey.getPrivate(), 
                               signingKey.getPublic(), 
                               null, 
                               provider.getRequestSignatureLocation(doc), 
                               provider.getRequestSignatureInsertBefore(doc)); 
      } catch (XmlMessageException e) {
	Throwable cause = e.getCause();
        if (cause == null) cause = e;
        throw new XKMSIllegalArgumentException(e); 
      }
    }
  }


} // end of XKMSCommon
