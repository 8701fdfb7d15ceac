package com.fentelor.xkms.client;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/** 
  * Class for mapping certificate to key name.  Contains static methods only
  */
public class CertificateToKeyName
{

    /**
      * Convert a certificate to a key name URI.
	  * Throws an exception if the cert does not have a serial number or subject DN.
      * @param cert X509Certificate to use
      * @return KeyName URI
      */
     static String certToKeyName(X509Certificate cert) throws XKMSIllegalArgumentException
     {
        StringBuffer buf = new StringBuffer("http://xkms.fentelor.com/key");
	
	// Determine if we should use the new issuer_serial form
        String issuerSerial = getIssuerSerial(cert);
	if (issuerSerial != null)
	{
		buf.append("?issuer_serial=");
		buf.append(issuerSerial);
	}
	else
	{
	
        	BigInteger serialNumber = cert.getSerialNumber();
        	if (serialNumber == null)
                	throw new XKMSIllegalArgumentException( "Cert has no serial number" );
        	Principal subjectDN = cert.getSubjectDN();
        	if (subjectDN == null || subjectDN.getName() == null)
                	throw new XKMSIllegalArgumentException( "Cert has no subject DN" );
        	String[] dn = parseDN(subjectDN.getName());
        	String o = getDNValue(dn, "O");
        	if (o == null)
                	throw new XKMSIllegalArgumentException( "Cert DN has no org (O)" );
        	String cn = getDNValue(dn, "CN");
        	String email = getDNValue(dn, "EmailAddress");
        	buf.append("?cert_serial=");
        	buf.append(serialNumber.toString(16));
        	buf.append("&corp_company=");
        	buf.append(o);
        	if (cn != null)
        	{
                	cn = cn.toUpperCase();
                	buf.append("&CN=");
                	buf.append(cn);
        	}
        	if (email != null)
        	{
                	buf.append("&mail_email=");
                	buf.append(email);
        	}
	}
	
        return buf.toString();
     }

   /**
     * Create an issuer_serial query string parameter based on a hash of the SerialNumber and IssuerDN.
     * @param cert X509Certificate to use
     * @return issuer_serial query parameter or null if the certificate has no serial number or IssuerDN.
     */

   static String getIssuerSerial( X509Certificate cert )
   {
	String strResult = null;


	BigInteger serialNumber = cert.getSerialNumber();
	Principal issuerDN = cert.getIssuerDN();
	// If we don't have everything to hash, bail out now
	if( serialNumber == null || issuerDN == null ) 
		return null;


	try
	{
		// Encode the IssuerDN to raw bits
		byte[] issuerDNDer = cert.getIssuerX500Principal().getEncoded();

		// Digest IssuerDN and SerialNumber...
		MessageDigest md5 = MessageDigest.getInstance( "MD5" );
		md5.update( issuerDNDer );
		byte[] byteResult = md5.digest( serialNumber.toByteArray() );

		// Make a hex string out of it, then return that bad boy
		strResult = (new BigInteger(1,byteResult)).toString(16);

		// Need a 32 char string, zero padded
		if( strResult.length() < 32 ) {
			StringBuffer buf = new StringBuffer( 32 );
			int paddingLen = 32 - strResult.length();
			for( int i = 0; i < paddingLen; i++ )
				buf.append( '0' );
			buf.append( strResult );
			strResult = buf.toString();
		}
	}

	catch( Throwable t ) { return null; }

	return strResult;

   }


    private static String getDNValue(String[] dn, String name)
    {
        for (int i=0; i < dn.length; i+=2)
        {
            if (dn[i].equals(name))
                return dn[i+1];
        }
        return null;
    }

    private static String [] parseDN(String dn) throws XKMSIllegalArgumentException
    {
        StringBuffer name = new StringBuffer();
        StringBuffer value = new StringBuffer();
        List list = new ArrayList();
        char [] chars = dn.toCharArray();
        int i=0;
        while (i<chars.length)
        {
            i = parseDNName(chars, i, name);
            i = parseDNValue(chars, i, value);
            list.add(name.toString());
            list.add(value.toString());
        }
        String [] array = new String[list.size()];
        list.toArray(array);
        return array;
    }

    private static int parseDNName(char [] chars, int i, StringBuffer buf) throws XKMSIllegalArgumentException
    {
        buf.setLength(0);

        // Scan until an = found
        while (i<chars.length)
        {
            if (chars[i] == '=')
                break;
            buf.append(chars[i]);
            i++;
        }

        // Check index and name
        if (i >= chars.length)
            throw new XKMSIllegalArgumentException( "No = following DN name DN=" + new String(chars) + " offset=" + i );
        else if (buf.length() == 0)
            throw new XKMSIllegalArgumentException( "Empty DN name DN=" + new String(chars) + " offset=" + i );

        // Skip =
        i++;

        // Return old i+1
        return i;
    }

    private static int parseDNValue(char [] chars, int i, StringBuffer buf) throws XKMSIllegalArgumentException
    {
        buf.setLength(0);
        boolean quoted = false;

        // Check for initial quote
        if (i < chars.length && chars[i] == '"')
        {
            quoted = true;
            i++;
        }

        // Advance until , or quote
        while (i<chars.length)
        {
            if (quoted)
            {
                if (chars[i] == '"')
                    break;
            }
            else if (chars[i] == ',')
                break;
            buf.append(chars[i]);
            i++;
        }

        // Check for final quote
        if (quoted)
        {
            if (i>=chars.length || chars[i] != '"')
                throw new XKMSIllegalArgumentException( "DN missing end quote DN=" + new String(chars) + " offset=" + i );
            i++;
        }

        // Check value
        if (buf.length() == 0)
            throw new XKMSIllegalArgumentException( "Empty DN name DN=" + new String(chars) + " offset=" + i );

        // Skip any commas or spaces
        while (i<chars.length)
        {
            if (chars[i] != ',' && chars[i] != ' ')
                break;
            i++;
        }
        return i;
    }
}
