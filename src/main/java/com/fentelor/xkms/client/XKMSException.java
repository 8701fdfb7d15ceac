package com.fentelor.xkms.client;

import com.prinenex.xpath.XPathAPI;
import com.fentelor.messaging.XmlMessageException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class represents exceptions returned by the XKMS service.  For
 * compatibility, this class extends
 * com.fentelor.messaging.XmlMessageException.
 * <p>
 * To retrieve the error code and description from the server
 * response, developers can use the following accessor methods:
 * <ul>
 * <li>getErrorCode() from the ErrorInfo element</li>
 * <li>getErrorDescription() from the ErrorDescription element<br>
 * If ErrorDescription does not exist in the XKMS server
 * response, this method will return
 * com.fentelor.messaging.XmlMessageException.getMessage() instead.
 * </ul>
 * </p>
 */

public class XKMSException extends XmlMessageException {

  private String resultCode = null;
  private String errorCode = null;
  private String errorDescription = null;

  XKMSException(Document response) { 
    super(response); 
    parse();
  }
  
  XKMSException(Exception cause, Document response) { 
    super(cause, response); 
    parse();
  }
  
  XKMSException(Exception cause) { 
    super(cause); 
  }
  
  XKMSException(String s, Document response, Exception cause) {
    super(s, cause, response);
    parse();
  }
  
  XKMSException(String s, Exception cause) { 
    super(s, cause); 
  }
  
  XKMSException(String s, Document response) { 
    super(s, response); 
    parse();
  }
  
  XKMSException(String s) { 
    super(s); 
  }
  
  /**
   * Answers the content of the Result element.
   *
   * @return the value of the Result element or null if it does
   * not exist.
   */
  public String getResultCode() {
    return resultCode;
  }
  
  /**
   * Answers the errorCode attribute value of the ErrorInfo element.
   *
   * @return the value of the errorCode attribute or null if it does
   * not exist.
   */
  public String getErrorCode() {
    return errorCode;
  }
  
  /**
   * Answers the content of the ErrorDescription element
   *
   * @return the value of the ErrorDescription element or
   * com.fentelor.messaging.XmlMessageException.getMessage() if the
   * ErrorDescription element does not exist
   */
  public String getErrorDescription() {
    return (errorDescription != null) ? errorDescription : super.getMessage();
  }

  /**
   * Answers the com.fentelor.messaging.XmlMessageException error
   * message. If there is none, answers the content of the
   * ErrorDescription element.
   *
   * @return com.fentelor.messaging.XmlMessageException.getMessage()
   * or the value of the ErrorDescription element if there is no
   * such message
   */
  public String getMessage() {
    return (super.getMessage() != null) ? super.getMessage() :
                                          errorDescription;
  }

  /**
   * @see com.fentelor.messaging.XmlMessageException#detail()
   */
  public Exception detail() {
    Throwable e = getCause();
    if (e instanceof Exception) return (Exception)e;
    return null;
  }

  private void parse() {
    Document response = getXML();
    if (response != null) {
      parseResultCode(response);
      parseErrorCode(response);
      parseErrorDescription(response);

      // "Failure" together with "NoSuchJurisdiction" is reported as "NoMatch"
      if ("NoSuchJurisdiction".equals(errorCode) && "Failure".equals(resultCode)) {
        resultCode = "NoMatch";
      }
    }
  }

  private void parseResultCode(Document response) {
    Node n = XPathAPI.evaluateToNode(".//xkms:Result", response, XKMSCommon.xpathScope);
    if (n != null) {
      Node node = n.getFirstChild();
      if (node != null && node.getNodeType() == Node.TEXT_NODE) {
        resultCode = node.getNodeValue();
      }
    }
  }

  private void parseErrorCode(Document response) {
    Node n = XPathAPI.evaluateToNode(".//xkms:ErrorInfo", response, XKMSCommon.xpathScope);
    if (n != null && ((Element)n).hasAttributeNS(null, "errorCode")) {
      errorCode = ((Element)n).getAttributeNS(null, "errorCode");
    }
  }

  private void parseErrorDescription(Document response) {
    Node n = XPathAPI.evaluateToNode(".//xkms:ErrorDescription", response, XKMSCommon.xpathScope);
    if (n != null) {
      Node node = n.getFirstChild();
      if (node != null && node.getNodeType() == Node.TEXT_NODE) {
        errorDescription = node.getNodeValue();
      }
    }
  }
}
