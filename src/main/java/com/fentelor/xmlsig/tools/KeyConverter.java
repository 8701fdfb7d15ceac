/*
 * Converts keys and certificates between Java security objects and XML KeyInfo documents, and
 * exposes those conversions as a command-line tool. Reading moves a DOM cursor to the caller's
 * XPath attach point. A DSAKeyValue there is decoded directly, and an xkms:RSAKeyPair under
 * ds:KeyValue yields an RSA CRT private key. Anything else is handed to XKeyInfo. Writing builds a
 * new Document on each call and picks the DSA or RSA layout from the key's runtime type. main
 * reads one input file, dispatches on a command word, and writes either published XML or raw
 * encoded bytes to standard output.
 */
package com.fentelor.xmlsig.tools;

import com.fentelor.datatypes.Base64;
import com.fentelor.digsig.keys.X509Data;
import com.fentelor.digsig.keys.XKeyInfo;
import com.fentelor.digsig.keys.XRSAKeyValue;
import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.resource.XMLResource;
import com.fentelor.xmlsig.elements.DSAKeyValue;
import com.fentelor.xmlsig.util.Helper;
import com.fentelor.xpath.XPath;
import com.fentelor.xpath.XPathException;

import java.io.FileInputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Enumeration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Common utilities for converting various formats of KeyInfo.
 * <BR/>
 * The following formats are handled:
 * <pre>
 *   XKMS RSAKeyPair KeyInfo
 *   KeyInfo with KeyName and RSA KeyValue
 *   DSAKeyValue
 *   X509Cert
 *   PKCS#8 Private
 *   X509Public
 * </pre>
 */
public class KeyConverter
{
    /**
     * The private constructor permits no instances; all members are static.
     */
    private KeyConverter()
    {
    }//--- constructor

    /**
     * When set, toXKeyInfo dumps the located element through Helper.dump.
     */
    private static boolean DEBUG = false;

    // The following are used for creating a non-standard KeyInfo containing
    // the contents of PKCS#8
    private static final String DIGSIG_NS = "http://www.w3.org/2000/09/xmldsig#";
    /**
     * The prefixes only shape the written element names. Reading matches by namespace URI, with
     * the prefixes bound explicitly in the RSAKeyPair XPath.
     */
    private static final String DIGSIG_PREFIX = "ds";
    private static final String XKMS_NS = "http://www.xkms.org/schema/xkms-2001-01-20";
    private static final String XKMS_PREFIX = "xkms";

    /**
     * The XMLResource that main uses both to parse input and to publish output. The conversion
     * methods fetch their own from ResourceFactory.
     */
    private static final XMLResource xmlres = ResourceFactory.getXMLResource();


    /**
     * Converts a KeyInfo given by a factory doc and an AttachPoint XPath
     * to a PublicKey. A DSAKeyValue at the attach point yields a DSA public
     * key, otherwise the KeyInfo is read as an XKeyInfo.
     *
     * @param keyInfo Document that contains the KeyInfo.
     * @param keyInfoAttachPoint XPath describing where the KeyInfo lives.
     * @return  The public key, or null if the XPath selects nothing
     * @exception GeneralSecurityException reports an error from java security
     * @exception XPathException reports error evaluating XPath
     */
    public static PublicKey keyInfoToPublicKey(Document keyInfo,
                                               XPath keyInfoAttachPoint)
     throws GeneralSecurityException, XPathException
    {
        // A fresh cursor is used so the XPath is evaluated from the document root.
        DOMCursor c = new DOMCursor(keyInfo);

        // An attach point that selects nothing gives null here, whereas toXKeyInfo throws for the
        // same case.
        if ( !c.moveToXPath(keyInfoAttachPoint) )
        {
            return null;
        }

        // DSA is tested first because XKeyInfo is used only for the non-DSA fallback.
        if ( DSAKeyValue.isAnElementIn(c) )
        {
            DSAKeyValue dsaKey = DSAKeyValue.fromXml(c);
            return dsaKey.generateDsaPublicKey();
        }
        else
        {
            // toXKeyInfo evaluates the attach-point XPath again on its own cursor; the position of
            // c is not reused.
            XKeyInfo keyInfoElem = toXKeyInfo(keyInfo, keyInfoAttachPoint);

            try
            {
                return keyInfoElem.getAsPublicKey();
            }
            catch ( InvalidKeySpecException ikspe )
            {
                // The spec failure is rethrown as an InvalidKeyException, so callers only see
                // GeneralSecurityException subtypes. Only the original's toString text is carried
                // over.
                throw new InvalidKeyException(ikspe.toString());
            }
        }
    }//--- keyInfoToPublicKey


    /**
     * Converts a KeyInfo given by a factory doc and an AttachPoint XPath
     * to a PrivateKey. The private key is first looked for as a DSAKeyValue
     * or at the XPath ds:KeyValue/xkms:RSAKeyPair; if neither is found the
     * KeyInfo is read as an XKeyInfo.
     *
     * @param keyInfo Document that contains the KeyInfo.
     * @param keyInfoAttachPoint XPath describing where the KeyInfo lives.
     *
     * @return  The private key
     * @exception GeneralSecurityException reports an error from java security
     * @exception XPathException reports error evaluating XPath
     */
    public static PrivateKey keyInfoToPrivateKey(Document keyInfo,
                                                 XPath keyInfoAttachPoint)
     throws GeneralSecurityException, XPathException
    {
        // Null here means the attach point matched nothing, or it matched something that is
        // neither DSA nor an RSAKeyPair.
        PrivateKey privateKey = xkmsKeyInfoToPrivateKey(keyInfo,
                                                 keyInfoAttachPoint);

        if( privateKey == null )
        {
            // When the attach point matched nothing, this call throws XPathException instead of
            // returning null.
            XKeyInfo keyInfoElem = toXKeyInfo(keyInfo, keyInfoAttachPoint);

            try
            {
                // XKeyInfo handles whatever key form the first attempt did not recognize.
                privateKey = keyInfoElem.getAsPrivateKey();
            }
            catch ( InvalidKeySpecException ikspe )
            {
                throw new InvalidKeyException(ikspe.toString());
            }
        }//--- endif

        // The key comes from exactly one of the two paths. A null result from the first path is
        // never returned, because the second either yields a key or throws.
        return privateKey;
    }//--- keyInfoToPrivateKey

    /**
     * Locates the KeyInfo element in the keyInfo document
     *
     * @param keyInfo Document that contains the KeyInfo.
     * @param keyInfoAttachPoint XPath describing where the KeyInfo lives.
     * @return an XKeyInfo representation of keyInfo
     * @exception XPathException reports error evaluating XPath, or if the
     *   XPath selects nothing
     */
    private static XKeyInfo toXKeyInfo(Document keyInfo,
                                       XPath keyInfoAttachPoint)
     throws XPathException
    {
        // The lookup mirrors keyInfoToPublicKey, but here an empty match is an error, not a null
        // result.
        DOMCursor c = new DOMCursor(keyInfo);

        if ( !c.moveToXPath(keyInfoAttachPoint) )
        {
            // The message quotes the XPath source text so the failing expression is visible.
            throw new XPathException("'" + keyInfoAttachPoint.getXPath() + "'" +
                                            " evaluates to nothing");
        }

        // The dump label is fixed, whichever public method called.
        if (DEBUG) Helper.dump(null, "keyInfoToPublicKey()", c.getElement());
        // The XKeyInfo wraps the selected element itself.
        return new XKeyInfo(c.getElement());
    }//--- toXKeyInfo

    /**
     * Converts a public key to the flavor of keyInfo expected by XKeyInfo.
     *
     * @param k The public key
     *
     * @return  The  correct document
     */
    public static Document publicKeyToKeyInfo(PublicKey k)
    {
       
      // This document is used only on the RSA path. The DSA path returns a separate document built
      // by its own write cursor.
      Document doc = ResourceFactory.getXMLResource().createDocument();

      // DSA keys are written as a DSAKeyValue element, not wrapped in a KeyInfo.
      if(k instanceof DSAPublicKey)
      {
        DSAKeyValue dk = new DSAKeyValue( (DSAPublicKey)k );
        DOMWriteCursor cursor = new DOMWriteCursor();
        dk.toXml(cursor);
        // The returned document is the one the cursor created, not doc.
        return cursor.getDocument();
      }

            // Every non-DSA key is cast to RSAKey, so any other key type throws ClassCastException
            // here.
            XRSAKeyValue pubkval = new XRSAKeyValue(doc, (RSAKey)k);
            XKeyInfo keyInfo = new XKeyInfo(doc);
            // The KeyName is always the fixed text "Public Key".
            keyInfo.setKeyName("Public Key");
            keyInfo.setKeyValue(pubkval);
            Element e = keyInfo.getElement();
            // A deep copy of the KeyInfo element is imported into doc and appended as its root;
            // doc starts out empty.
            Node n = doc.importNode(e, true);
            doc.appendChild(n);

            return doc;
    }//--- publicKeyToKeyInfo


    /**
     * Converts a private key to the flavor of keyInfo expected by XSig.
     *
     * @param k the private key
     *
     * @return  The correct document
     */
    public static Document privateKeyToKeyInfo (PrivateKey k)
    {
        // A new empty document is created; only the DSA branch writes into it.
        Document doc = ResourceFactory.getXMLResource().createDocument();

        if(k instanceof DSAPrivateKey)
        {
            DSAKeyValue dk = new DSAKeyValue( (DSAPrivateKey)k );
            // Unlike publicKeyToKeyInfo, the DSA element is written straight into doc through a
            // cursor bound to it.
            DOMWriteCursor cursor = new DOMWriteCursor( doc );
            dk.toXml(cursor);
            return doc;
        }
        else
        {
            // Every non-DSA key takes the XKMS path, which requires the RSA CRT form.
            return privateKeyToXkmsKeyInfo(k);
        }//--- endif: dsa key
    }//--- privateKeyToKeyInfo


	/**
	 * Writes an RSA private key as a KeyInfo with KeyName "Private Key" and an XRSAKeyValue,
	 * instead of the XKMS RSAKeyPair layout. main's pr2ok command calls it. Non-RSA keys fail at
	 * the cast.
	 */
	private static Document privateKeyToOldKeyInfo(PrivateKey k)
    {
        Document doc = ResourceFactory.getXMLResource().createDocument();
        XRSAKeyValue xRSAKeyValue = new XRSAKeyValue(doc, (RSAPrivateKey)k);
        XKeyInfo xkeyInfo = new XKeyInfo(doc);
        xkeyInfo.setKeyName("Private Key");
        xkeyInfo.setKeyValue(xRSAKeyValue);
        Element e = xkeyInfo.getElement();
        // The element is deep-imported so that doc owns it before it is appended as the root.
        Node n = doc.importNode(e, true);
        doc.appendChild(n);

        return doc;

    }//--- privateKeyToOldKeyInfo

    /**
     * Converts a KeyInfo given by a factory doc and an AttachPoint XPath
     * to a certificate.
     *
     * @param keyInfo Document that contains the KeyInfo.
     * @param keyInfoAttachPoint XPath describing where the KeyInfo lives.
     * @return  The first X509 certificate in the KeyInfo, or null if there is none
     * @exception GeneralSecurityException reports an error from java security
     * @exception XPathException reports error evaluating XPath
     */
    public static X509Certificate  keyInfoToCertificate(Document keyInfo,
                                               XPath keyInfoAttachPoint)
    throws GeneralSecurityException, XPathException
    {
        // This throws XPathException when the attach point selects nothing.
        XKeyInfo    keyInfoElem = toXKeyInfo(keyInfo, keyInfoAttachPoint);
        Enumeration x509Enum = keyInfoElem.enumX509Data();
        // A missing enumeration and an empty one both give null.
        if ( x509Enum != null  &&  x509Enum.hasMoreElements() ){
            // Only the first X509Data is used; any later certificates are ignored.
            X509Data  x509 = (X509Data)x509Enum.nextElement();
            return x509.getCertificate();
        }else{
            return null;
        }

    }//--- keyInfoToCertificate
    
    /**
     * convert a certificate to its keyInfo representation
     * @param cert the certificate to represent
     * @return a ds:KeyInfo block containing the certificate
     * @throws GeneralSecurityException
     * @throws XPathException
     */
    public static Document certificateToKeyInfo(X509Certificate cert)
    throws GeneralSecurityException, XPathException
    {
        // The certificate's KeyInfo is built by X509Data and then deep-copied into this new
        // document as its root element.
        Document doc = ResourceFactory.getXMLResource().createDocument();
        X509Data  x509 = new X509Data(cert);
       // The KeyInfo element comes from X509Data.makeKeyInfo.
       XKeyInfo xkeyInfo = x509.makeKeyInfo(null);
        Element e = xkeyInfo.getElement();
        Node n = doc.importNode(e, true);
        // The document starts empty, so the imported KeyInfo becomes the document element.
        doc.appendChild(n);
        return doc;
    }//--- certificateToKeyInfo


    /**
     * Converts a private key to XKMS keyInfo
     *
     * this private key is an RSA private key
     *
     * @return  The  correct RSAPrivateKey as XKMS keyInfo
     */
    private static Document privateKeyToXkmsKeyInfo(PrivateKey key)
    {

        // Only CRT-form RSA keys fit, because all eight RSAKeyPair fields are written. A plain
        // RSAPrivateKey throws ClassCastException here.
        RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey) key;
        // Each addUnder returns a cursor on the new child. Reassigning c walks down KeyInfo, then
        // KeyValue, then RSAKeyPair, which stays the parent for every field below.
        DOMWriteCursor c = new DOMWriteCursor();
        c = c.addUnder(DIGSIG_NS, DIGSIG_PREFIX, "KeyInfo");

        c = c.addUnder(DIGSIG_NS, DIGSIG_PREFIX, "KeyValue");

        c = c.addUnder(XKMS_NS, XKMS_PREFIX, "RSAKeyPair");

        // Modulus
        DOMWriteCursor c2;
        // Each field is added under c, the RSAKeyPair, so the fields end up as siblings in this
        // fixed order. The reader accepts them in any order.
        c2 = c.addUnder(XKMS_NS, XKMS_PREFIX, "Modulus");
        setBigInt(c2, crtKey.getModulus());


        // PublicExponent
        c2 = c.addUnder(XKMS_NS, XKMS_PREFIX, "PublicExponent");
        setBigInt(c2, crtKey.getPublicExponent());

        // PrivateExponent
        c2 = c.addUnder(XKMS_NS, XKMS_PREFIX, "PrivateExponent");
        setBigInt(c2, crtKey.getPrivateExponent());

        // Prime say P
        c2 = c.addUnder(XKMS_NS, XKMS_PREFIX, "P");
        setBigInt(c2, crtKey.getPrimeP());

        // Prime say Q
        c2 = c.addUnder(XKMS_NS, XKMS_PREFIX, "Q");
        setBigInt(c2, crtKey.getPrimeQ());

        // DP
        c2 = c.addUnder(XKMS_NS, XKMS_PREFIX, "DP");
        setBigInt(c2, crtKey.getPrimeExponentP());

        // DQ
        c2 = c.addUnder(XKMS_NS, XKMS_PREFIX, "DQ");
        setBigInt(c2, crtKey.getPrimeExponentQ());

        // QINV
        c2 = c.addUnder(XKMS_NS, XKMS_PREFIX, "QINV");
        setBigInt(c2, crtKey.getCrtCoefficient());


        // The document the cursor built is returned, with KeyInfo as its root.
        return c.getDocument();
    }//-- privateKeyToXkmsKeyInfo

    /**
     * Converts a KeyInfo given by a factory doc and an AttachPoint XPath
     * to a PrivateKey. A DSAKeyValue yields a DSA private key; otherwise the
     * private key is located by looking for XPath ds:KeyValue/xkms:RSAKeyPair.
     *
     * @param keyInfo Document that contains the KeyInfo.
     * @param keyInfoAttachPoint XPath describing where the KeyInfo lives.
     *
     * @return  The private key, or null if neither XPath selects anything
     * @exception GeneralSecurityException reports an error from java security
     * @exception XPathException reports error evaluating XPath
     */
    private static PrivateKey xkmsKeyInfoToPrivateKey(Document keyInfo, XPath keyInfoAttachPoint)
     throws GeneralSecurityException, XPathException
    {
        // The cursor starts at the document root so the attach point resolves absolutely.
        DOMCursor c = new DOMCursor(keyInfo);
        if (! c.moveToXPath(keyInfoAttachPoint))
            return null;

        // A DSA key at the attach point is decoded directly and needs no XKMS lookup.
        if ( DSAKeyValue.isAnElementIn(c) )
        {
            DSAKeyValue dsaKey = DSAKeyValue.fromXml(c);
            return dsaKey.generateDsaPrivateKey();
        }
        else
        {
            // The path is relative to the attach point. The array binds the ds and xkms prefixes
            // to the same namespace URIs the writer uses.
            XPath kpXPath = new XPath("ds:KeyValue/xkms:RSAKeyPair",
                                      new String[]{ "ds", DIGSIG_NS,
                                                    "xkms", XKMS_NS });
            // A missing RSAKeyPair returns null so the caller can fall back to XKeyInfo.
            if (! c.moveToXPath(kpXPath))
                return null;

            // OK, we have <xkms:RSAKeyPair>
            BigInteger modulus  = null;
            BigInteger pubE     = null;
            BigInteger privE    = null;
            BigInteger p        = null;
            BigInteger q        = null;
            BigInteger dp       = null;
            BigInteger dq       = null;
            BigInteger qinv     = null;


            // do: for each child of RSAKeyPair
            boolean more;
            // Visits the RSAKeyPair's element children in document order. A repeated field keeps
            // the last value read.
            for (more = c.moveToChild(Node.ELEMENT_NODE);
                more == true;
                more = c.moveToSibling(Node.ELEMENT_NODE))
            {
                if (c.atElement(XKMS_NS, "Modulus"))
                {
                    modulus = getBigInt(c);
                }
                else if (c.atElement(XKMS_NS, "PublicExponent"))
                {
                    pubE = getBigInt(c);
                }
                else if (c.atElement(XKMS_NS, "PrivateExponent"))
                {
                    privE = getBigInt(c);
                }
                else if (c.atElement(XKMS_NS, "P"))
                {
                    p = getBigInt(c);
                }
                else if (c.atElement(XKMS_NS, "Q"))
                {
                    q = getBigInt(c);
                }
                else if (c.atElement(XKMS_NS, "DP"))
                {
                    dp = getBigInt(c);
                }
                else if (c.atElement(XKMS_NS, "DQ"))
                {
                    dq = getBigInt(c);
                }
                else if (c.atElement(XKMS_NS, "QINV"))
                {
                    qinv = getBigInt(c);
                }
                else
                {
                    // Any element outside the eight known names makes the whole key invalid, even
                    // if all eight fields are present.
                    throw new InvalidKeyException("Unknown element at " +c);
                }
            } //-- end: for each child of RSAKeyPair

            // OK if all was well, we've found 8 simple scalar elements.
            if (modulus == null ||
                pubE    == null ||
                privE   == null ||
                p       == null ||
                q       == null ||
                dp      == null ||
                dq      == null ||
                qinv    == null)
                throw new InvalidKeyException("Require all private key elements: Modulus, PublicExponent, PrivateExponent, P, Q, DP, DQ, QINV");

            // Reached only once all eight values are non-null. Standard JCA providers match
            // algorithm names regardless of case, so "rsa" finds the RSA factory.
            KeyFactory keyFactory = KeyFactory.getInstance("rsa");
            RSAPrivateCrtKeySpec spec =
                new RSAPrivateCrtKeySpec(modulus, pubE, privE,
                                         p, q, dp, dq, qinv);
            // An inconsistent set of values makes generatePrivate throw InvalidKeySpecException,
            // which propagates as a GeneralSecurityException.
            return keyFactory.generatePrivate(spec);
        }//--- end if: else
    }//--- xkmsKeyInfoToPrivateKey


    /**
     * Point cursor c to an element that should contain base64 encoded
     * value of a BigInteger.
     */
    private static BigInteger getBigInt(DOMCursor c) throws InvalidKeyException
    {
        // Reads the text of the element at c. The cursor is not moved, so the caller's loop
        // continues from the same place.
        String text = c.getText();

        // Empty text is rejected explicitly instead of decoding to nothing.
        if (text.length() == 0)
            throw new InvalidKeyException("Empty value at " + c);

        // Decoded bytes are read as big-endian two's complement. For example, "AP8=" decodes to 00
        // FF and gives 255, while "/w==" decodes to FF and gives -1.
        return new BigInteger(Base64.decode(text));
    }//--- end of getBigInt

    /**
     * set an XML element with the base64 encoded value of a BigInteger.
     *
     * @param c a location that the base64 encode value will be written too
     * @param val the value to write out.
     *
     */
    private static void setBigInt(DOMWriteCursor c, BigInteger val)
    {
        // toByteArray keeps the leading zero byte for positive values whose top bit is set, such
        // as 255 written as 00 FF, or "AP8=". That keeps getBigInt's signed decoding positive on
        // the way back.
        c.setText( Base64.encode(val.toByteArray()) );
    }//--- setBigInt

    /**
     * Prints the command summary and exits with status 2; it never returns.
     */
    private static void usage()
    {
        System.err.println(
           "usage: java com.fentelor.xmlsig.tools.KeyConverter\n"
         + "   pr2k Pkcs8Private    > KeyInfo\n"
         + " | pu2k X509Public      > KeyInfo\n"
         + " | c2k  X509Cert        > KeyInfo\n"
         + " | k2pr KeyInfo [XPath] > Pkcs8Private\n"
         + " | k2pu KeyInfo [XPath] > X509Public\n"
         + " | k2c  KeyInfo [XPath] > X509Cert");
        System.exit(2);
    }//--- usage

    public static void main(String argv[])
    {
        // Fewer than two arguments ends the program here, because usage exits.
        if (argv.length < 2)
            usage();

        try
        {
            String cmd = argv[0];
            // The input file is opened before the command is checked, so even an unknown command
            // needs a readable file.
            FileInputStream istream = new FileInputStream(argv[1]);
            try
            {

            XPath xpath = new XPath(argv.length > 2 ? argv[2] : "/*");

            PrintStream out = System.out;
            if (cmd.equals("pr2k"))
            {
                // PKCS#8 private key ==> keyInfo
                // Initialize a PKCS #8-encoded layer
                PrivateKey prk;
                // The buffer is sized from available() and filled with a single read. The whole
                // key file is expected to arrive in that one call.
                byte[] buf = new byte[ istream.available() ];
                istream.read(buf);
                PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(buf);
                try
                {
                    // RSA is tried first. InvalidKeySpecException triggers a DSA retry, and a
                    // failure there reaches the outer catch.
                    KeyFactory keyFactory = KeyFactory.getInstance("rsa");
                    prk = keyFactory.generatePrivate(spec);
                }
                catch (InvalidKeySpecException e)
                {
                    KeyFactory keyFactory = KeyFactory.getInstance("dsa");
                    prk = keyFactory.generatePrivate(spec);
                }

                istream.close();
                Document d = KeyConverter.privateKeyToKeyInfo(prk);
                // The KeyInfo document is serialized as XML to standard output.
                xmlres.publish(d, out);
            }
            else if (cmd.equals("pr2ok"))
            {
                // PKCS#8 private key ==> OLD keyInfo
                // Initialize a PKCS #8-encoded layer
                byte[] buf = new byte[ istream.available() ];
                istream.read(buf);
                PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(buf);
                // The pr2ok path has no DSA fallback, so a DSA key file fails here.
                KeyFactory keyFactory = KeyFactory.getInstance("rsa");
                PrivateKey prk = keyFactory.generatePrivate(spec);

                istream.close();
                Document d = KeyConverter.privateKeyToOldKeyInfo(prk);
                xmlres.publish(d, out);
            }//--- end: else if: 'pr2ok'
            else if (cmd.equals("pu2k"))
            {
                // X.509 public key  ==> keyInfo
                // Initialize a X509 -encoded layer
                byte[] buf = new byte[ istream.available() ];
                istream.read(buf);

                X509EncodedKeySpec spec = new X509EncodedKeySpec(buf);
                PublicKey puk;
                try
                {
                    // The same RSA-then-DSA fallback as pr2k, this time for an X.509
                    // SubjectPublicKeyInfo encoding.
                    KeyFactory keyFactory = KeyFactory.getInstance("rsa");
                    puk = keyFactory.generatePublic(spec);
                }
                catch (InvalidKeySpecException e)
                {
                    KeyFactory keyFactory = KeyFactory.getInstance("dsa");
                    puk = keyFactory.generatePublic(spec);
                }

                istream.close();
                Document d = KeyConverter.publicKeyToKeyInfo(puk);
                xmlres.publish(d, out);
            }//--- end: else if: 'pu2k'
            else if (cmd.equals("k2pu"))
            {
                // keyInfo ==> X509 public key
                Document doc = xmlres.parseXML(istream, false);
                // A null key, which means the XPath matched nothing, makes the next line throw
                // NullPointerException. The outer catch then prints it and shows usage.
                PublicKey pubKey = KeyConverter.keyInfoToPublicKey(doc, xpath);
                // Writes the key's encoded bytes to standard output, not XML.
                out.write(pubKey.getEncoded());
            }
            else if (cmd.equals("k2pr"))
            {
                // keyInfo ==> PKCS8 private key
                Document doc = xmlres.parseXML(istream, false);
                PrivateKey privKey = KeyConverter.keyInfoToPrivateKey(doc, xpath);
                byte[] buf;
                try
                {
                    // A key that has no encoding, or one whose getEncoded fails, is only reported
                    // on stderr, and main returns normally.
                    buf = privKey.getEncoded();
                    if (buf != null)
                        out.write(buf);
                    else
                        System.err.println("Can't get encoded private key");
                }
                catch (Exception e)
                {
                    System.err.println("Can't get encoded private key: " + e);
                }
            }//--- end: else if: 'k2pr'
            else if (cmd.equals("c2k"))
            {
                // X509 certificate  ==> keyInfo
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                // The certificate factory reads one certificate from the open file stream.
                X509Certificate cert = (X509Certificate) factory.generateCertificate(istream);
                istream.close();
                Document d = KeyConverter.certificateToKeyInfo(cert);
                xmlres.publish(d, out);
            }//--- end: else if: 'c2k'
            else if (cmd.equals("k2c"))
            {
                // keyInfo ==> X509 certificate
                Document doc = xmlres.parseXML(istream, false);
                // A null certificate, meaning no X509Data, fails at getEncoded on the next line
                // and ends in the outer catch.
                X509Certificate cert = KeyConverter.keyInfoToCertificate(doc, xpath);
                out.write(cert.getEncoded());
            }
            else
            {
                System.err.println("Don't know what to do with " + cmd);
                usage();
            }
            }
            finally
            {
                istream.close();
            }
        }
        catch(Exception e)
        {
            // Any failure prints a stack trace and then exits through usage with status 2.
            e.printStackTrace();
            KeyConverter.usage();
        }
    }//--- main



}//--- KeyConverter
