/*
 * Checked exception that XmlKeyStore throws when a key entry can't be returned.
 */
package com.fentelor.xkms.tools.elements;

public class XmlKeyStoreException extends Exception
{
    XmlKeyStoreException()
    {
        super();
    }
    XmlKeyStoreException(String s)
    {
        super(s);
    }
}
