package com.fentelor.digsig.keys;

import com.fentelor.digsig.encode.EncodingDefinitions;
import com.fentelor.digsig.encode.EncodingHelper;
import com.fentelor.digsig.util.DOMHelper;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.resource.XMLResource;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 *
 * Holds X.509 data in the XMLDSIG specification, either as an Element,
 * as Objects, or as both.  This class is a Builder (where the various data
 * are added to the data), with a some interface.
 *
 * The class supports the following elements (See XML Signature Spec)
 * X509Data    : Optional container for certificates and references.
 * X509Data/X509IssuerSerial    : Optional element for certificate issuer name and serial number
 * X509Data/X509IssuerName      : Optional element for certificate (Textual).
 * X509Data/X509SerialNumber    : Optional element for certificate (Textual).
*
* X509Data/X509SubjectName    : Optional element for certificate (Textual)
* X509Data/X509SKI            : Optional
* X509Data/X509Certificate    : Optional base 64 encoding of certificate data

* @see XKeyInfo
* @see XKeyValue
* @see XDSAKeyValue
* @see XRSAKeyValue
**/
public class X509Data implements EncodingDefinitions
{
		private static DOMHelper ops = DOMHelper.getInstance();

		public static final String TAG_X509Data = "X509Data";

		// For the flags
		public static final String TAG_X509ISSUERSERIAL = "X509IssuerSerial";
		public static final String TAG_X509ISSUERNAME = "X509IssuerName";
		public static final String TAG_X509SERIALNUMBER = "X509SerialNumber";
		public static final String TAG_X509SUBJECTNAME = "X509SubjectName";
		public static final String TAG_X509SKI = "X509SKI";

		public static final String TAG_X509CERTIFICATE = "X509Certificate";	// Optional base 64 encoding of certificate data


    // Usage flags.
    public static final short FLAG_USE_X509ISSUERSERIAL = 0x01;
    public static final short FLAG_USE_X509SUBJECTNAME = 0x02;
    public static final short FLAG_USE_X509SKI = 0x04;
    public static final short FLAG_USE_X509CERTIFICATE = 0x08;

    // Flag that specifies all usage flags.
    public static final short ALL_USAGE_FLAGS = (
    			FLAG_USE_X509ISSUERSERIAL |
				FLAG_USE_X509SUBJECTNAME |
				FLAG_USE_X509SKI |
				FLAG_USE_X509CERTIFICATE
    		);


    // Default usage flags.
    public static final short DEFAULT_USAGE_FLAGS = ALL_USAGE_FLAGS;
		
		// data members
    private short creationFlags = DEFAULT_USAGE_FLAGS;			
    private X509Certificate x509 = null;							// non-null if X509Certificate emerged
    private X509Certificate[] certchain = null;
    private X509CRL crl = null;							// non-null if to be obtained
		private Element x509Data = null;
    private boolean certIncluded = false;


		public X509Data(X509Certificate cert)
			throws CertificateException
		{
			this.x509 = cert;
      parseCert();
		}

		public X509Data(X509Certificate cert,short flags)
			throws CertificateException
		{
			this.x509 = cert;
			creationFlags=flags;

			if ((flags & ALL_USAGE_FLAGS) == 0)
			{
				throw new CertificateException("NO USAGES SPECIFIED (e.g. X509IssuerSerial)");
			}

      parseCert();
		}

		/**
		 * When a CMS (PKCS#7) object is provided, parse it into individual
		 * certifcates and create them all.
		 * Presume that first byte array represents the primary certificate
		 */
		public X509Data(byte[] pkcs7) throws CertificateException {
			this(pkcs7,DEFAULT_USAGE_FLAGS);
		}

		/**
		 * When a byte stream is provided, parse it out as a X509Data.
		 * If it includes a cms blob, break the cms blob into its
		 * component parts, that is, individual certificates
		 */
		public X509Data(byte[] pkcs7,short flags) throws CertificateException {
			creationFlags = flags;

			// Break up the byte array.
      ByteArrayInputStream bais = new ByteArrayInputStream(pkcs7);
      CertificateFactory cf=null;
      cf=CertificateFactory.getInstance("X.509");
      try {
        cf = CertificateFactory.getInstance("X.509", "SUN");
      } catch (NoSuchProviderException nspe) {
          throw new CertificateException("Need Default Provider=SUN for error free X509 parsing");      }
      Collection c = cf.generateCertificates(bais);

			// Create an image of the certificate chain
			certchain = new X509Certificate[c.size()];
			Iterator i = c.iterator();
			boolean first=true;
			int num = 0;
			while(i.hasNext()) {
				X509Certificate cert = (X509Certificate)i.next();
				certchain[num++] = cert;
				// and create the individual images
				if (first) {
				  x509 = cert;
					first=false;
	        parseCert();
				} else {
					addCertificate(cert,flags);
				}
			}
		}

		public X509Data(X509CRL crl)
				throws CertificateException
		{
			this.crl=crl;
      parseCRL();
		}

		/**
		 * Create an X509Data from an Element.  Extract elements from
		 * this guy so that we can then build a certificate and a 
		 * a certificate chain
		**/
		public X509Data(Element x509data)
			throws CertificateException
		{
			this.x509Data = x509data;
			parseElem();
		}

    public Element getElement()
    {
    	return x509Data;
    }

	/**
	* Make a X509:KeyInfo from this data.  Include everything that
	* was specified in the creation flags
	**/
	public XKeyInfo makeKeyInfo(String keyname)
		throws CertificateException
	{
		XMLResource xmlres = ResourceFactory.getXMLResource();
		Document doc = xmlres.createDocument();
		XKeyInfo xkinfo = new XKeyInfo(doc);
		if (x509 == null)
		{
			throw new CertificateException("NO CERTIFICATE AVAILABLE");
		}

		if (certchain != null) {
			for (int i=0; i<certchain.length; i++) {
				xkinfo.addX509(certchain[i]);
			}
		} else {
			xkinfo.addX509(x509);
		}

		xkinfo.setKeyName(keyname);

		PublicKey pk = x509.getPublicKey();
		if (pk instanceof RSAPublicKey)
		{
			RSAPublicKey rpk = (RSAPublicKey) pk;

			xkinfo.setKeyValue (new XRSAKeyValue(doc,rpk));
		}
		else
		{
			throw new CertificateException("No handler for "+pk.getClass());
		}

		return xkinfo;
	}

	public X509Certificate getCertificate()
	{
		return x509;
	}

	public X509Certificate[] getCertChain()
	{
		return certchain;
	}

	private void parseCert()
		throws CertificateException
	{
		if (x509Data != null)
    {
			throw new CertificateException("CERTIFICATE ALREADY PARSED");
		}
		XMLResource xmlres = ResourceFactory.getXMLResource();
		Document doc = xmlres.createDocument();
		x509Data = ops.appendElem(doc,TAG_X509Data);
		addCert(x509,x509Data,creationFlags);
	}

  /**
  * addCert adds the certificate to the X509Data element by flipping through
  * the internal flags.
  **/
	private void addCert(X509Certificate cert,Element x509delem,short flags)
		throws CertificateException
	{
		Document doc = x509delem.getOwnerDocument();

    // Check if an issuer serial element needs to be added.
    if ((flags & FLAG_USE_X509ISSUERSERIAL) != 0)
    {
        Element is = ops.appendElem(x509delem,TAG_X509ISSUERSERIAL);
        Element in = ops.appendElem(is,TAG_X509ISSUERNAME);
        Principal pr = cert.getIssuerDN();
        Text tx = doc.createTextNode(pr.getName());
        in.appendChild(tx);
        Element isn = ops.appendElem(is,TAG_X509SERIALNUMBER);
        BigInteger bi = cert.getSerialNumber();
        Text tx1 = doc.createTextNode(bi.toString(10));
        doc.createTextNode(bi.toString(16));
        isn.appendChild(tx1);
    }

    // Check if a subject name element needs to be added.
    if ((flags & FLAG_USE_X509SUBJECTNAME) != 0)
    {
        Element sn = ops.appendElem(x509delem,TAG_X509SUBJECTNAME);
        Principal pr = cert.getSubjectDN();
        Text tx = doc.createTextNode(pr.getName());
        sn.appendChild(tx);
    }

    // Check if a subject key identifier element needs to be added.
    // The X509SKI element is defined by the W3 consortiumm and
    // has the property that it must equal (byte for byte) the
    // certificate X509 SKI of the certificate which MUST be present
    // in version 3 certificates..
    if ((flags & FLAG_USE_X509SKI) != 0)
    {
        Element ski = ops.appendElem(x509delem,TAG_X509SKI);
        // Note it would be wisest to compute something resembling
        // the SKI extension in the certificate...
        PublicKey pk  = cert.getPublicKey();
        byte[] data = pk.getEncoded();
        String b64 = EncodingHelper.encode(data,1);
        Text tx = doc.createTextNode(b64);
        ski.appendChild(tx);
    }

    // Check if a certificate element needs to be added.
    if ((flags & FLAG_USE_X509CERTIFICATE) != 0)
    {
        Element ct = ops.appendElem(x509delem,TAG_X509CERTIFICATE);
        byte[] data = cert.getEncoded();
        String b64 = EncodingHelper.encode(data,1);
        Text tx = doc.createTextNode(b64);
				ct.appendChild(tx);
				certIncluded = true;
    }

	}

	private void parseElem()
		throws CertificateException
	{
		// Extract the tag information.
		NodeList nl = x509Data.getChildNodes();
		
		// certificates found in the element
		Vector certvector = new Vector();

		for(int i=0;i<nl.getLength();i++)
		{
			Node nd = nl.item(i);
			if (nd.getNodeType() == nd.ELEMENT_NODE)
			{
				Element el = (Element) nd;

				if (ops.getLocalName(el).equals(TAG_X509CERTIFICATE))
				{
					// Take the <TAG_X509CERTIFICATE> tag and extract the cert
					// extract the contents of TAG_X509CERTIFICATE
					NodeList tnl = el.getChildNodes();
					Text tx = null;
					for(int n=0;n<tnl.getLength();n++)
					{
						Node tnd = tnl.item(n);
						// Parse out first Text element.
						if (tnd.getNodeType() == tnd.TEXT_NODE)
						{
							tx = (Text) tnd;
							break;
						}
					}

					if (tx == null)
					{
						throw new CertificateException("NO BASE64 ENCODED CERTIFICATE DATA");
					}
					X509Certificate cert = null;
					byte[] x509enc = EncodingHelper.decode(tx.getNodeValue(),1);
					ByteArrayInputStream bais = new ByteArrayInputStream(x509enc);
					CertificateFactory cf = CertificateFactory.getInstance("X.509");
					cert = (X509Certificate) cf.generateCertificate(bais);
					if (x509 == null)
					{
						x509 = cert;
						certIncluded=true;
					}

					// we should test against loops/duplicates, etc
					certvector.addElement(cert);
				}
				else if (ops.getLocalName(el).equals(TAG_X509ISSUERSERIAL))
				{
				}
				else if (ops.getLocalName(el).equals(TAG_X509SUBJECTNAME))
				{
				}
				else if (ops.getLocalName(el).equals(TAG_X509SKI))
				{
				}
			}
		}

		// are certificates present?
		if (certvector.size() > 0)
		{
			// yes, allocate and copy the certificates
			certchain = new X509Certificate[certvector.size()];
			certvector.copyInto(certchain);
		}
	}

  private void parseCRL()
  {
  	// Implement!
  }

  /**
  * When the builder adds another certificate, the name should be added
  **/
  public void addCertificate(X509Certificate cert,short flags)
	   throws CertificateException
  {
  	// Check to see if a certificate needs to be added.
    if ((flags & FLAG_USE_X509CERTIFICATE) != 0 && !certIncluded)
    {
				Document doc = x509Data.getOwnerDocument();
        Element ct = ops.appendElem(x509Data,TAG_X509CERTIFICATE);
        byte[] data = cert.getEncoded();
        String b64 = EncodingHelper.encode(data,1);
        Text tx = doc.createTextNode(b64);
        ct.appendChild(tx);
        certIncluded = true;
        flags &= ~FLAG_USE_X509CERTIFICATE;
    }
    addCert(cert,x509Data,flags);
  }

}
