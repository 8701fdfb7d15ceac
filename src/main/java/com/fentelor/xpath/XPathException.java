/*
 * Checked exception for XPath failures, carrying only a message.
 */
package com.fentelor.xpath;

public class XPathException extends Exception
{
 
    public XPathException(String s)
    {
        super(s);
    }
}
