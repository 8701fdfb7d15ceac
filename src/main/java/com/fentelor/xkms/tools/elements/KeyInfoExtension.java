/*
 * Holds the aliases, creation date and encoded private key attached to a KeyInfo entry, and writes
 * or reads them as a KeyInfoExtension element in the XKMSKS namespace. toXml adds the outer
 * element, then adds an Alias, Created or Private child for each field that is set, unless such an
 * element is already found below the cursor. fromXml works on an instance used as a prototype: it
 * finds the element from a cloned cursor, runs one static parser per field on its own clone and
 * builds a new instance. Dates are written as GMT text and read back with or without a trailing
 * 'Z'.
 */
package com.fentelor.xkms.tools.elements;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.domutil.elements.ElementExtension;
import com.fentelor.util.Namespaces;
import com.fentelor.xpath.XPath;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

public class KeyInfoExtension implements ElementExtension
{
    // ---------------
    // Constants
    // ---------------
    //
    private static String prefix = Namespaces.XKMSKS.getPrefix();
    private static String uri = Namespaces.XKMSKS.getUri();
    /**
     * Prefix and URI pair passed to every XPath built here, so the prefix in the query strings
     * resolves to the XKMSKS namespace.
     */
    private static String[] ns = { prefix, uri };
    private static String name = "KeyInfoExtension";
    private static String aliasTag = "Alias";
    private static String creationDateTag = "Created";
    private static String privateKeyTag= "Private";
    
    // --------------
    // Private data
    // --------------
    //
    private Vector aliases = null;
    /**
     * A null date or key means toXml writes no element for it; fromXml leaves them null when the
     * matching element is absent.
     */
    private Date creationDate = null;
    private String privateKeyString = null;
    
    public KeyInfoExtension()
    {
        
    }
    /**
     * The list is created even when the argument is null, so after any call to this method
     * getAliases never returns null; fromXml relies on this, so a parsed instance always has a
     * list, possibly empty.
     */
    public void addAliases(Vector aliases)
    {
        if (this.aliases == null)
            this.aliases = new Vector();
        if (aliases != null)
            this.aliases.addAll(aliases);
    }
    /**
     * Adds one alias to the end of the list, creating the list on first use; duplicates are kept.
     */
    public void addAlias(String alias)
    {
        if (aliases == null)
            aliases = new Vector();
        aliases.add(alias);
    }
    public void setCreationDate(Date date)
    {
        creationDate = date;
    }
    public void setPrivateKey(String privateKeyString)
    {
        this.privateKeyString = privateKeyString;
    }
    
    
    /**
     * Each field is written through a cloned cursor, so moves made inside the private writers
     * don't change the position that the later checks search from.
     */
    public void toXml(DOMWriteCursor wc)
    {
        // 
        // We add the outer element which is present at any rate
        wc.addUnder(uri, prefix, name);
        
        // 
        // We will possibly add a bunch of 
        // <ks:Alias>01234a1b</ks:Alias>
        // elements
        // 
        if (aliases != null) 
        {
            // the XPath we need to find out which levels are present
            String s = ".//"+prefix+":"+aliasTag;
            // Searches for an Alias element anywhere below the cursor; if one is found, no aliases
            // are written from this instance.
            XPath xpath = new XPath(s, ns);
            // If not found, let's add the structure
            if (!wc.moveToXPath( xpath )) 
            {
                addAliases(wc.cloneWriteCursor()); 
            }
        }
        
        // Check for and add Created date
        if (creationDate != null)
        {
            String s = ".//"+prefix+":"+creationDateTag;
            XPath xpath = new XPath(s, ns);
            if (!wc.moveToXPath(xpath))
                addCreationDate(wc.cloneWriteCursor());                
        }
        
        // Check for and add Private Key
        if (privateKeyString != null)
        {
            String s = ".//"+prefix+":"+privateKeyTag;
            XPath xpath = new XPath(s, ns);
            if (!wc.moveToXPath(xpath))
                addPrivateKey(wc.cloneWriteCursor());                
                
        }
    }
    /**
     * Each alias becomes one Alias element under the KeyInfoExtension element, in list order.
     */
    private void addAliases(DOMWriteCursor wc)
    {
        moveToTop(wc);
        Enumeration e = aliases.elements();
        while (e.hasMoreElements())
        {
            wc = wc.addUnder(uri, prefix, aliasTag);
            wc.setText((String) e.nextElement());
            // Returns to the KeyInfoExtension element, so the next Alias is added beside this one
            // and not inside it.
            wc.moveToParent();
        }
    }
    /**
     * Moves the cursor to the first KeyInfoExtension element below its current position; the
     * boolean result is not checked.
     */
    private void moveToTop(DOMWriteCursor wc)
    {
        wc.moveToXPath(new XPath(".//"+prefix+":"+name, ns));
    }
    private void addCreationDate(DOMWriteCursor wc)
    {
        moveToTop(wc);
        wc.addUnder(uri, prefix, creationDateTag);
        // The cursor is moved onto the new Created child because setText writes to the node the
        // cursor is on.
        wc.moveToChild(uri, creationDateTag);
        wc.setText(getIsoDateAsString(creationDate));
    }    
    private void addPrivateKey(DOMWriteCursor wc)
    {
        moveToTop(wc);
        wc.addUnder(uri, prefix, privateKeyTag);
        wc.moveToChild(uri, privateKeyTag);
        wc.setText(privateKeyString);
    }
    
    // 
    // ---------------
    // STATIC
    // ---------------
    //
    private static Vector parseAliases(DOMCursor c)
    {
        // Collects the text of the first Alias element below the cursor and of the Alias siblings
        // that follow it directly.
        Vector v = new Vector();
        
        // XPath
        String s = ".//"+prefix+":"+aliasTag;
        XPath xpath = new XPath(s, ns);
        
        
        if (c.moveToXPath(xpath))
        {
            v.add(c.getText());
            
            // Extract all siblings
            while (c.moveToSibling(1))
            {
                // Only the local name is compared, and the loop stops at the first sibling with
                // another name, so Alias elements placed after that sibling are not read.
                if (!c.getLocalName().equals(aliasTag))
                    // Break on any other element
                    break;
                v.add(c.getText());
            }
            
            return v;
        }
        // Null means no Alias element was found; addAliases turns this into an empty list in
        // fromXml.
        return null;
    }
    private static String parsePrivateKey(DOMCursor c)
    {
        // XPath
        String s = ".//"+prefix+":"+privateKeyTag;
        XPath xpath = new XPath(s, ns);
        
        
        // Returns the text of the first Private element below the cursor, or null if there is
        // none.
        if (c.moveToXPath(xpath))
            return c.getText();
        return null;        
    }
    private static Date parseCreationDate(DOMCursor c)
    {
        // XPath
        String s = ".//"+prefix+":"+creationDateTag;
        XPath xpath = new XPath(s, ns);
        
        
        if (c.moveToXPath(xpath))
        {
            try {
                return parseIsoDate(c.getText());
            }
            catch (ParseException pe)
            {
                // The message gives the character offset where parsing stopped, taken from the
                // ParseException, followed by the full element text.
                s = "<"+uri+":"+creationDateTag+"> element is messed up in position "+pe.getErrorOffset()+": "+c.getText();
                throw new IllegalStateException(s);
            }
        }
        return null;          
    }
    
    /**
     * Format a date as an ISO date-time string in GMT
     * @param d the date to format
     * @return the formatted date
     */
    private String getIsoDateAsString(Date d)
    {
        // A new formatter is made on each call; for a Date of 0 milliseconds the result is
        // "1970-01-01T00:00:00".
        DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        
        
        // Using GMT makes the text independent of the JVM's default time zone; no 'Z' is appended.
        isoDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        
        return isoDateFormat.format(d);
    }

    /**
     * Parse an ISO date
     * @param text the date text, optionally ending in 'Z'
     * @return the parsed date
     * @throws ParseException
     */
    private static Date parseIsoDate(String text) throws ParseException
    {
        DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        
        
        isoDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        
        // Convert  "2004-02-10T10:54:50Z"
        // into     "2004-02-10T10:54:50"
        int lenMinusOne = text.length()-1;

        // The 'Z' is removed only when the text has at least two characters, so a single "Z" is
        // passed to the parser unchanged.
        if (lenMinusOne > 0)
            if (text.charAt(lenMinusOne) == 'Z')
                text = text.substring(0,lenMinusOne);

        // DateFormat.parse reads from the start of the string and need not use all of it, so
        // "2004-02-10T10:54:50.5" gives the date up to the seconds and ignores ".5".
        return isoDateFormat.parse(text);
    
            
    }
    
    /**
     * Builds a new instance from the XML instead of filling this one, so the caller's prototype
     * object stays unchanged.
     */
    public ElementExtension fromXml(DOMCursor cursor)
    {
        // Clone the read cursor so we don't change anything
        DOMCursor cc = cursor.cloneCursor();
        
        XPath xpath = new XPath(".//"+prefix+":"+name, ns);
        
        // The result is not checked; if no KeyInfoExtension element is found, the parsers search
        // from wherever the cloned cursor is left.
        cc.moveToXPath(xpath);
        
        // Each parser moves the cursor it is given, so each one gets its own clone starting at the
        // same element.
        Vector aliases = parseAliases(cc.cloneCursor());
        Date d = parseCreationDate(cc.cloneCursor());
        String key = parsePrivateKey(cc.cloneCursor());
        
        KeyInfoExtension kie = new KeyInfoExtension();
        kie.addAliases(aliases);
        kie.setCreationDate(d);
        kie.setPrivateKey(key);
        return kie;
    }
    
    // --------------
    // Inspectors
    // --------------
    //
    public Vector getAliases()
    {
        return aliases;
    }
    /**
     * Returns the first alias that does not start with "<Key", or null when there are no aliases
     * or every alias starts with it.
     */
    public String getAlias()
    {
        if (aliases == null)
            return null;
        Enumeration e = aliases.elements();
        while (e.hasMoreElements())
        {
            String s = (String) e.nextElement();
            // This is a bit of a hack
            if (!s.startsWith("<Key"))
                return s;
        }
        return null;
    }
    public Date getCreationDate()
    {
        return creationDate;
    }
    public String getPrivateKey()
    {
        return privateKeyString;
    }
}
