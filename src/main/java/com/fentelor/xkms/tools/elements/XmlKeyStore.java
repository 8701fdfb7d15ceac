/*
 * Stores private keys and trusted certificates as KeyInfo elements, each carrying a
 * KeyInfoExtension with its aliases, date and encrypted private key, and reads and writes the
 * whole store as an XmlKeyStore element. Three tables map aliases to KeyInfo objects: aliasMap
 * holds every alias, keyMap the entries with a private key, and trustedCertMap the entries without
 * one. The constructor and the add methods keep the tables in step. A private key is stored as
 * Base64 text of an XML-encrypted document wrapping the Base64 of its KeyInfo XML, and decryptKey
 * reverses these steps.
 */
package com.fentelor.xkms.tools.elements;

import com.fentelor.datatypes.Base64;
import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.domutil.elements.ElementException;
import com.fentelor.domutil.elements.ElementExtension;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.resource.XMLResource;
import com.fentelor.util.Namespaces;
import com.fentelor.xmlenc.AlgorithmType;
import com.fentelor.xmlenc.Decryptor;
import com.fentelor.xmlenc.Encryptor;
import com.fentelor.xmlenc.tools.ConversionException;
import com.fentelor.xmlenc.tools.Converter;
import com.fentelor.xmlsig.elements.KeyInfo;
import com.fentelor.xmlsig.tools.KeyConverter;
import com.fentelor.xpath.XPath;
import com.fentelor.xpath.XPathException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;

public class XmlKeyStore
{
    // ---------------
    // Constants
    // ---------------
    //
    private static String prefix = Namespaces.XKMSKS.getPrefix();
    /**
     * Public so code outside this class can address elements in the key store's namespace.
     */
    public static String uri = Namespaces.XKMSKS.getUri();
    private static String name = "XmlKeyStore";
    private static String[] ns = { prefix, uri };
    
    // --------------
    // Private data
    // --------------
    //
    private ElementExtension extension = null;
    
    // 
    // ---------------
    // Private
    // ---------------
    //
    private Hashtable aliasMap;
    /**
     * An alias in aliasMap is also in exactly one of keyMap and trustedCertMap when the table is
     * filled by the constructor; several aliases may map to the same KeyInfo object.
     */
    private Hashtable keyMap;
    private Hashtable trustedCertMap;
    
    // Private constructor
    private XmlKeyStore()
    {
        
    }
    /**
     * Every alias of each KeyInfo is entered into aliasMap and either keyMap or trustedCertMap,
     * depending on whether its extension has a private key. A later alias with the same name
     * replaces an earlier one.
     */
    public XmlKeyStore(Vector keyInfos)
    {
        aliasMap = new Hashtable();
        keyMap = new Hashtable();
        trustedCertMap = new Hashtable();
        
        if (keyInfos == null)
            return;
        
        // We need to populate the aliasMap
        for (int i=0; i<keyInfos.size(); i++)
        {
            // For every KeyInfo structure, store it in the alias map

            KeyInfo ki = (KeyInfo) keyInfos.elementAt(i);
            // Each KeyInfo must carry a KeyInfoExtension; fromXml ensures this by parsing every
            // entry with a KeyInfoExtension prototype.
            KeyInfoExtension kie = (KeyInfoExtension) ki.getExtension();
            Enumeration e = kie.getAliases().elements();
            while (e.hasMoreElements())
            {
                String s = (String) e.nextElement();
                aliasMap.put(s, ki);

                // If there is a private key associated with
                // the KeyInfo, store it based on that
                if (kie.getPrivateKey() != null)
                    keyMap.put(s, ki);
                // Else, store it based on the trustedCertMap
                else
                    trustedCertMap.put(s, ki);
               
            }
            
            
        }
    }
    
    // Element Extension
    public ElementExtension getExtension() 
    {
        // Throws instead of returning null when no extension was read or set.
        if (extension == null)
            throw new IllegalStateException("empty!");
        return extension;
    }
    
    
    public void setExtension(ElementExtension extension) 
    {
        this.extension = extension;
        
    }  
    
    // 
    // ---------------
    // STATIC
    // ---------------
    //
    public static XmlKeyStore fromXml(DOMCursor c)
    throws ElementException
    {
        return fromXml(c,null);
    }
    
   /**
    * ext is a prototype whose fromXml builds the extension read from the document; pass null to
    * skip it.
    */
   public static XmlKeyStore fromXml(DOMCursor c, ElementExtension ext)
   throws ElementException
   {
       // Duplicate the cursor reference
       DOMCursor cc = c.cloneCursor();
       
       // The leading "//" searches from the document root, so the first XmlKeyStore element
       // anywhere in the document is used.
       String s = "//"+prefix+":"+name;
       XPath xpath = new XPath(s, ns);
       
       boolean b = cc.moveToXPath(xpath);
       if (!b)
       {
           s  = "XML does not contain a <"+uri+":"+name+"> element"; 
           throw new IllegalArgumentException(s);
       }
       
       // 
       // Else we have an element. Let's find all KeyInfo elements
       // below it
       // 
       Vector v = new Vector();

       // Walks the direct KeyInfo children of the store element in document order.
       for (b = cc.moveToChild(KeyInfo.uri, "KeyInfo");
            b == true;
            b = cc.moveToSibling(KeyInfo.uri,"KeyInfo"))
       {
           v.add(KeyInfo.fromXml(cc,new KeyInfoExtension()));
       }
       
       // We now have the necessary elements to create the structure
       XmlKeyStore xks = new XmlKeyStore(v);
       
       // Before we leave, let's se if we have an extension as well
       if (ext != null)
       {
           // The extension parser starts from the top of the document and finds its own element
           // from there.
           cc.moveToTop();
           ElementExtension e = ext.fromXml(cc);
           xks.setExtension(e);
       }
               
       return xks;
   }
    
    // 
    // ---------------
    // Manipulators
    // ---------------
    //
    public DOMCursor toXml()
    {
        // Returns a cursor at the top of a new document, or null if anything fails while writing.
        DOMWriteCursor wc;
        try
        {
            wc = new DOMWriteCursor();
            
            // Top element (and under it an extension)
            wc.addUnder(uri, prefix, name);
            // The extension is written right after the top element, ahead of the KeyInfo entries.
            addExtension(wc);
            
            // Add the various Alias elements
            // Going through all KeyInfo elements
            Enumeration e = aliasMap.keys();
            Map written = new IdentityHashMap();
            while (e.hasMoreElements())
            {
                String s = (String) e.nextElement();
                // This is a bit of a hack, but if we don't check here, we will
                // get duplicate nodes
                
                if (!s.startsWith("<Key"))
                {
                    KeyInfo ki = (KeyInfo) aliasMap.get(s);
                    // IdentityHashMap.put returns null only the first time a given KeyInfo object
                    // is seen, so an entry with several aliases is written once.
                    if (written.put(ki, ki) == null)
                        ki.toXml(wc);
                }
            }
            
            // Move back to top
            wc.moveToTop();
            return wc;
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            return null;
        }
    }
    /**
     * Counts aliases rather than KeyInfo objects, so one key stored under two aliases counts as 2.
     */
    public int numberOfEntries()
    {
        return aliasMap.size();
    }
    private void addExtension(DOMWriteCursor wc)
    {
        if (extension != null)
            extension.toXml(wc);
    }
    public Enumeration aliases()
    {
        return aliasMap.keys();
    }
    /**
     * Removes only this alias; other aliases pointing to the same KeyInfo stay in the tables.
     */
    public void delete(String alias)
    {
        keyMap.remove(alias);
        trustedCertMap.remove(alias);
        aliasMap.remove(alias);
    }
    
    
    /**
     * Get the private key and certificate for a given alias,
     * decrypting the private key with the given key
     * @param alias the alias of the entry
     * @param key the key used to decrypt the private key
     * @return a map holding "key" and "cert"
     */
    public Map getKeyAndCert(String alias, Key key)
    throws XmlKeyStoreException
    {
        // Get the KeyInfo element
        KeyInfo ki = (KeyInfo) keyMap.get(alias);
        // Trusted-certificate aliases are rejected here because only keyMap is searched.
        if (ki == null)
            throw new XmlKeyStoreException("Alias "+alias+" is not a key entry");
        KeyInfoExtension kie = (KeyInfoExtension) ki.getExtension();
        String s = kie.getPrivateKey();
        Key k = null;

        try
        {
            // The key argument decrypts the stored text produced by encryptKey.
            k = decryptKey(s, key);
        }
        catch (ConversionException ce)
        {
            throw new XmlKeyStoreException(ce.toString());
        }
        catch (IllegalArgumentException iae)
        {
            throw new XmlKeyStoreException(iae.toString());
        }
        catch (NoSuchAlgorithmException nsae)
        {
            throw new XmlKeyStoreException(nsae.toString());
        }
        
        // The map holds the decrypted PrivateKey under "key" and the entry's certificate under
        // "cert".
        Map map = new HashMap();
        map.put("key", k);
        map.put("cert", ki.getCertificate());
        
        return map;
    }
    public X509Certificate getCertificate(String alias)
    {
        // Trusted-certificate entries are searched first, then key entries; null when the alias is
        // in neither.
        KeyInfo ki = (KeyInfo) trustedCertMap.get(alias);
        // If there is no trusted cert, look for a regular cert
        if (ki == null)
            ki = (KeyInfo) keyMap.get(alias);
        if (ki == null)
            return null;
        
        return ki.getCertificate();
    }
    public X509Certificate[] getCertificateChain(String alias)
    {
        // Only key entries have chains here; null for an unknown alias or a trusted certificate.
        KeyInfo ki = (KeyInfo) keyMap.get(alias);
        if (ki == null)
            return null;
        return ki.getCertificateChain();
        
    }
    public boolean isKey(String alias)
    {
        return keyMap.containsKey(alias);
    }
    public boolean isTrustedCert(String alias)
    {
        return trustedCertMap.containsKey(alias);
    }
    public Date getCreationDate(String alias)
    {
        // Throws for an unknown alias instead of returning null.
        KeyInfo ki = (KeyInfo) aliasMap.get(alias);
        if (ki == null)
            throw new IllegalStateException("Alias "+alias+" not found, but it should be");
        KeyInfoExtension kie = (KeyInfoExtension) ki.getExtension();
        
        return kie.getCreationDate();
    }
    public String getAliasFor(X509Certificate cert)
    {

        // Scans every alias's KeyInfo in hashtable order and stops at the first whose certificate
        // equals cert.
        Enumeration e = aliasMap.elements();
        while (e.hasMoreElements())
        {
            KeyInfo k = (KeyInfo) e.nextElement();
            if (isEqual(cert, k.getCertificate()))
            {
                KeyInfoExtension kie = (KeyInfoExtension) k.getExtension();
                // Returns that entry's first alias not starting with "<Key", which can be null
                // even though a match was found.
                return kie.getAlias();
            }
        }
        return null;
        
    }
    /**
     * Encrypts privateKey with key, stores it together with the chain and the current time, and
     * registers it under every alias in aliasMap and keyMap. Any failure, including a null alias
     * vector, ends as an IllegalStateException.
     */
    public void addKey(Vector aliases, PrivateKey privateKey, Key key, X509Certificate[] chain)
    {
        try
        {
            KeyInfo k = new KeyInfo();
            String s = encryptKey(privateKey, key);
            k.addCertificateChain(chain);
            
            KeyInfoExtension kie = new KeyInfoExtension();
            kie.setPrivateKey(s);
            kie.addAliases(aliases);
            kie.setCreationDate(new Date());
            
            k.setExtension(kie);
            
            // 
            // Use all aliases when installing the key in the hashtables
            //
            Enumeration e = aliases.elements();
            while (e.hasMoreElements())
            {
                String alias = (String) e.nextElement();
                
                aliasMap.put(alias, k);
                // Existing entries under the same alias in these two tables are replaced without a
                // check.
                keyMap.put(alias, k);
            }
        }
        catch (Throwable t)
        {
            System.out.println(t);
            t.printStackTrace();
            throw new IllegalStateException(t.toString());
        }
        
    }
    /**
     * Unlike addKey, an alias already present in the store is rejected before anything changes.
     */
    public void addCertificate(String alias, X509Certificate cert)
    {
        if (aliasMap.containsKey(alias))
            throw new IllegalArgumentException(alias+" already exists in keystore");
        
        KeyInfo k = new KeyInfo();
        k.addCertificate(cert);
        
        KeyInfoExtension kie = new KeyInfoExtension();
        kie.addAlias(alias);
        kie.setCreationDate(new Date());
        
        k.setExtension(kie);
        aliasMap.put(alias, k);
        trustedCertMap.put(alias, k);
               
    }
    private boolean isEqual(X509Certificate cert, X509Certificate cert2)
    {
        return cert.equals(cert2);
    }
    /**
     * Steps: private key to KeyInfo XML, serialise, Base64, wrap as the text of a "tag" element,
     * encrypt the whole document with Triple DES, serialise again, then Base64 the result.
     */
    private String encryptKey(PrivateKey privateKey, Key key)
    throws NoSuchAlgorithmException
    {
        // We have the private key ...
        Document doc = KeyConverter.privateKeyToKeyInfo(privateKey);
        // We now have the KeyInfo element, reserialise it to XML text
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        XMLResource xml = ResourceFactory.getXMLResource();
        try
        {
            xml.publish(doc, baos);
        }
        catch (IOException e)
        {
            // IOException and XPathException are rethrown as NoSuchAlgorithmException, the only
            // checked type this method declares.
            throw new NoSuchAlgorithmException(e.toString());
        }
        
        // Put in Base64
        byte[] b = baos.toByteArray();
        String s = Base64.encode(b);
        
        // make a node with the Base64 as value
        DOMWriteCursor wc = new DOMWriteCursor();
        // The wrapper element has no namespace; decryptKey finds it again by the same local name
        // "tag".
        wc.addUnder(null,null,"tag");
        
        wc.moveToChild(null, "tag");
        wc.setText(s);        
        
        // Encrypt
        Encryptor e = new Encryptor(wc.getDocument(), key, AlgorithmType.TRIPLEDES);
        
        
        try 
        {
            // The XPath "/" selects the whole document for encryption.
            doc = e.encrypt(new XPath("/"));
        } 
        catch (XPathException xe) 
        {
            throw new NoSuchAlgorithmException(xe.toString());
        }
        
        s = Converter.xmlToString(doc.getDocumentElement());
        
        return Base64.encode(s.getBytes());

        
    }    
    private Key decryptKey(String s, Key key)
    throws NoSuchAlgorithmException, ConversionException
    {
        // Decrypt
        XMLResource xmlres = ResourceFactory.getXMLResource();
        // Reverses encryptKey: Base64 decode, parse, decrypt the first EncryptedData in the XML
        // Encryption namespace, take the "tag" text, Base64 decode, parse, and convert the root
        // element to a private key.
        byte[] b = Base64.decode(s);
        
        
        Document doc;
        
        try
        {
            doc = xmlres.parseXML(new ByteArrayInputStream(b), false);
        }
        catch (IOException e)
        {
            // Failure to parse the outer document is a ConversionException; later failures become
            // NoSuchAlgorithmException.
            throw new ConversionException(e.toString());
        }
        
        // Perform the decryption
        String encPrefix = Namespaces.XMLENC.getPrefix();
        String[] encNs = { encPrefix, Namespaces.XMLENC.getUri() };
        XPath xpath = new XPath("//"+encPrefix+":EncryptedData",encNs);
        Decryptor d = new Decryptor(doc, key, xpath);
        try 
        {
            doc = d.decrypt();
        } 
        catch (XPathException xpe) 
        {
            throw new NoSuchAlgorithmException(xpe.toString());
        }        
        
        // We now have the cleartext Document;
        DOMCursor c = new DOMCursor(doc);
        c.moveToChild(null, "tag");
        
        // Extract the Base64 representation
        b = Base64.decode(c.getText());
        
        try
        {
            // 
            // Return it all in a Private Key
            // 
            doc = xmlres.parseXML(new ByteArrayInputStream(b),false);
            key = KeyConverter.keyInfoToPrivateKey(doc, new XPath("/*"));
            return key;
        }
        catch (IOException e)
        {
            throw new NoSuchAlgorithmException(e.toString());
        }
        catch (GeneralSecurityException e)
        {
            throw new NoSuchAlgorithmException(e.toString());
        }
        catch (XPathException xe)
        {
            throw new NoSuchAlgorithmException(xe.toString());
        }
        

        
    }  
    
    // ---------------
    // ToString
    // ---------------
    //
    public String toString()
    {
        return "[XmlKeyStore: extension: "+extension+"]";
    }
}
