package com.fentelor.domutil;

import java.util.Collections;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A <code>DOMWriteCursor</code> extends <code>DOMCursor</code>.
 * In addition to
 * the nagivation features of <code>DOMCursor</code>, the
 * <code>DOMWriteCursor</code> provides methods to write and
 * modify the XML content of some <code>Document</code> object.
 * <p>
 * A <code>DOMWriteCursor</code> object points at a single
 * <code>Element</code> object in a <code>Document</code> object, or at
 * an empty <code>Document</code>.
 * <p>
 * <code>DOMWriteCursor</code> objects are not synchronized.
 * 
 * <p>
 * A <code>DOMWriteCursor</code> cannot implement XML namespaces
 * properly.  An <code>Element</code> object that uses namespaces, uses
 * different prefixes for the same namespace URI depending on its
 * position in the <code>Document</code> object tree.  For the same
 * reason, Namespace Prefixes cannot be changed in place.
 * <p>
 * A <code>DOMWriteCursor</code> receives Namespace URI and Prefix from
 * the outside, and inherits them inside the <code>Document</code> not
 * synchronized with the automatic prefix scheme followed by the
 * <code>setAttribute( String, String, String, String )</code> method.
 * The prefixes are installed as is: If the new Namespace URI is
 * already in use for a different prefix, a second Prefix-to-URI mapping
 * is installed automatically, so that proper Elements are returned.
 * <p>
 * If an <code>Element</code> is returned with an Element name having to distinct
 * prefixes for the same Namespace URI, then the prefixes should be treated
 * as equivalent.
 * <p>
 *
 * @see DOMCursor
 */
public class DOMWriteCursor extends DOMCursor
{

    /**
     * Creates a new <code>DOMWriteCursor</code> pointing to a new
     * empty <code>Document</code> instance.
     */
    public DOMWriteCursor ()
    {
        this ( xml.createDocument () );
    }

    /**
     * Creates a new <code>DOMWriteCursor</code> controlling the given
     * <code>Document</code>.
     *
     * @param d the <code>Document</code> to control.
     */
    public DOMWriteCursor ( org.w3c.dom.Document d )
    {
        super ( d );
    }

    /**
     * Creates a new <code>DOMWriteCursor</code> pointing to the given
     * <code>Element</code>.
     *
     * @param e the <code>Element</code> to control.
     */
    public DOMWriteCursor ( org.w3c.dom.Element e )
    {
        super ( e );
    }

    /**
     * Creates a new <code>DOMWriteCursor</code> pointing to the given
     * <code>Node</code>.  The <code>Node</code> should be an
     * <code>Element</code> instance.
     *
     * @param n the <code>Node</code> to control.
     * @throws IllegalArgumentException the given <code>Node</code> is
     *      not an <code>Element</code> instance.
     */
    public DOMWriteCursor ( org.w3c.dom.Node n )
        throws IllegalArgumentException
    {
        super ( n );
    }
  
    /**
     * Creates a new <code>DOMWriteCursor</code> pointing to an
     * element of the given <code>Document</code>.
     *
     * @param d the <code>Document</code> to control.
     * @param e the <code>Element</code> to point to.
     */
    private DOMWriteCursor ( org.w3c.dom.Document d,
                             org.w3c.dom.Element e )
    {
        super ( d, e );
    }



    /**
     * Creates a new <code>DOMWriteCursor</code> pointing to the same
     * <code>Element</code> this <code>DOMWriteCursor</code> points to.
     *
     * @return A new <code>DOMWriteCursor</code> pointing to the same
     *      <code>Element</code> this <code>DOMWriteCursor</code> points to.
     */
    public com.fentelor.domutil.DOMWriteCursor cloneWriteCursor ()
    {
      return new DOMWriteCursor ( document, element );
    }

  
    /**
     * Changes an attribute (no namespace).  This method does not change the
     * Namespace declarations (Prefixes) in case Namespaces are used.
     * <p>
     * If the <code>value</code> is <code>null</code>, the attribute is
     * removed.  If the <code>value</code> is not <code>null</code>, a
     * new attribute is created if the attrbute does not exist.  If the
     * attribute exists, the attribute is set to the <code>value</code>.
     * Note that an empty string (<code>""</code>) is not <code>null</code>
     * and the attribute is explicitly set to the string.
     *
     * @param attrName   the name of the attribute.
     * @param value      the value of the attribute.
     * @throws IllegalStateException the cursor points to empty document (no
     *      Element)
     */
    public final void setAttribute ( String attrName,
                                     String value )
        throws IllegalStateException
    {
        if ( element == null )
            throwDocEmpty ();

        if ( value != null )
            ops.setAttributeNS ( element, null, attrName, value );
        else
            ops.removeAttributeNS ( element, null, attrName );
    }

  
    /**
     * Changes an attribute using the given Namespace information.
     * If the URI is not <code>null</code>,
     * and no Prefix exists for the URI, then the <code>desiredPrefix</code>
     * is used.  If a Prefix already exists for the URI, the Prefix is used
     * in place of <code>desiredPrefix</code>, unless <code>desiredPrefix</code>
     * is also already assigned to some other URI.
     * <p>
     * If the <code>value</code> is <code>null</code>, the attribute is
     * removed.  If the <code>value</code> is not <code>null</code>, a
     * new attribute is created if the attrbute does not exist.  If the
     * attribute exists, the attribute is set to the <code>value</code>.
     * Note that an empty string (<code>""</code>) is not <code>null</code>
     * and the attribute is explicitly set to the string.
     *
     * @param namespaceURI   the Namespace URI of the attribute.
     * @param desiredPrefix  a desired prefix for the Namespace URI.
     * @param attrName       the local name of the attribute.
     * @param value          the value of the attribute.
     * @throws NullPointerException both <code>namespaceURI</code> and
     *      <code>desiredPrefix</code> must be either <code>null</code>
     *      or not <code>null<code>.
     * @throws IllegalStateException the cursor points to empty document (no
     *      Element)
     */

    public final void setAttribute ( String namespaceURI,
                                     String desiredPrefix,
                                     String attrName,
                                     String value )
        throws IllegalStateException
    {
        if ( ( namespaceURI == null ) != ( desiredPrefix == null ) )
            throw new NullPointerException ( "namespaceURI and desiredPrefix must both be null or non-null" );

        if ( element == null )
            throwDocEmpty ();

        if ( value != null )
            ops.setAttributeByExpandedName ( element, namespaceURI, desiredPrefix, attrName, value );
        else
            ops.removeAttributeNS ( element, namespaceURI, attrName );
    }

  
    /**
     * Changes an attribute from an XPath object (no namespace handling).
     * If the attribute does not exists, a new attribute is created with the
     * XPath expression as value.  Note that the value of the attribute might
     * be the empty String (<code>""</code>).  If the attribute already exists,
     * the value is set to the XPath expression.  If <code>xpath</code> is
     * <code>null</code>, the attribute is removed.  In this case, the
     * value is <code>null</code> and cannot be read by <code>getXPath()</code>.
     * If <code>xpath</code> is not <code>null</code>, the namespace mapping
     * of the <code>XPath</code> object is set as described in <code>setNamespaces()</code>.
     *
     * @param attrName   the name of the attribute.
     * @param xpath      the root XPath object to read the value from, or <code>null</code>.
     * @throws IllegalStateException the cursor points to empty document (no
     *      Element)
     */
    public final void setXPathAttribute ( String attrName,
                                          com.fentelor.xpath.XPath xpath )
        throws IllegalStateException
    {
        setXPathAttribute ( null, null, attrName, xpath );
    }

  
    /**
     * Changes an attribute from an XPath object using the given namespace information.
     * If the URI is not <code>null</code>,
     * and no prefix exists for the URI, then the <code>desiredPrefix</code>
     * is used.  If a prefix already exists for the URI, the prefix is used
     * in place of <code>desiredPrefix</code>, unless <code>desiredPrefix</code>
     * is also already assigned to some other URI.
     * <p>
     * If the attribute does not exists, a new attribute is created with the
     * XPath expression as value.  Note that the value of the attribute might
     * be the empty String (<code>""</code>).  If the attribute already exists,
     * the value is set to the XPath expression.  If <code>xpath</code> is
     * <code>null</code>, the attribute is removed.  In this case, the
     * value is <code>null</code> and cannot be read by <code>getXPath()</code>.
     * If <code>xpath</code> is not <code>null</code>, the namespace mapping
     * of the <code>XPath</code> object is set as described in <code>setNamespaces()</code>.
     *
     * @param namespaceURI   the Namespace URI of the attribute.
     * @param desiredPrefix  a desired prefix for the Namespace URI.
     * @param attrName       the name of the attribute.
     * @param xpath          the root XPath object to read the value from, or <code>null</code>.
     * @throws IllegalStateException the cursor points to empty document (no
     *      Element)
     */
    public final void setXPathAttribute ( String namespaceURI, String desiredPrefix, String attrName,
                                      com.fentelor.xpath.XPath xpath )
        throws IllegalStateException
    {
        if ( element == null )
            throwDocEmpty ();

        String val = null;
        if( xpath != null )	{
            setNamespaces( xpath.getNamespaceMap() );
            val = xpath.getXPath();
            if( val == null ) {
                val = "";
            }
        }
        setAttribute ( namespaceURI, desiredPrefix, attrName, val );
    }

  
    /**
     * Sets the text value of an Element.
     * All Children including Element and subtree are removed, and
     * a new child of type Text is inserted as the first child.
     *
     * @param value  the new value of this <code>Element</code>.
     * @throws IllegalStateException the cursor points to empty document (no
     *      Element)
     */
    public final void setText ( String value )
        throws IllegalStateException 
    {
        if ( element == null )
            throwDocEmpty ();
        
        ops.removeAllChildren ( element );

        if ( value != null && value.length () > 0 )
            element.appendChild ( document.createTextNode ( value ) );
    }

  
    /**
     * Sets the text value of an Element from an XPath object.
     *
     * All Children including Element and subtree are removed, and
     * a new child of type Text is inserted as the first child.
     * If the <code>XPath</code> object is <code>null</code>, then
     * the <code>Element</code> is left without text content.
     * <p>
     * If the <code>XPath</code> object is not <code>null</code>,
     * then the namespace mapping of the <code>XPath</code> root is set
     * as described in <code>setNamespaces()</code>.
     *
     * @param xpath  the <code>XPath</code> object to read.
     * @throws IllegalStateException the cursor points to empty document (no
     *      Element)
     */
    public final void setXPathText ( com.fentelor.xpath.XPath xpath )
    	throws IllegalStateException
    {
        if ( element == null )
            throwDocEmpty ();
               
        String val = null;
        if( xpath != null )	{
			setNamespaces( xpath.getNamespaceMap());
            val = xpath.getXPath();
        }
        setText ( val );
    }

  
    /**
     * Installs a new Namespace Prefix-to-URI mapping.  <code>DOMCursor</code>
     * can navigate using namespaces, if they were originally present in the
     * <code>Document</code> (using <code>setNamespaceAware ( true )</code>),
     * or if an new Prefix is added or modified.
     * <p>
     * If both <code>prefix</code> and <code>URI</code> are <code>null</code>,
     * then the Namespace with no Prefix is installed, and any other Namespace
     * associated with an empty Prefix must remain elsewhere.
     * <p>
     * If the <code>URI</code> is <code>null</code>, and the <code>prefix</code>
     * is non-empty, then the Prefix is removed.  The <code>DOMCursor</code>
     * then cannot recognize Elements with the Prefix.
     * <p>
     * If the <code>prefix</code> and <code>namespaceURI</code> are both
     * non-<code>null</code>, the prefix is installed and assigned to the
     * URI.  Any formerly used prefix for the <code>namespaceURI</code> is
     * dropped and replaced with the given <code>prefix</code>.  Similarly,
     * the <code>prefix</code> is removed from any other <code>namespaceURI</code>.
     * <p>
     * Note that mixing namespaced and non-namspaced XML documents can lead
     * to duplicate attribute names in an <code>Element</code> when a
     * new Namespace is introduced.  For example, and element modified with
     * <code>removeAllNamespaces()</code> may contain several <code>href</code>
     * attributes.  In this case, the first (i.e. most recently set) <code>href</code>
     * attribute is returned.  Also, the <code>href</code> Attribute is returned by
     * the XPath <code>@href</code>.  All other <code>href</code> attributes can only be
     * explicitely addressed by adding a namespace of the form <i>{<code>ns1</code>}</i><code>:href</code>
     * with some, arbitrary Namespace Prefix <code>ns1</code>, and then using
     * the URI <code>ns1</code> in the path.  It is recommended, and sometimes
     * even mandatory not to mix namespaced and non-namespaced documents, and
     * thus to avoid this problem.
     *
     * @param prefix Namespace Prefix
     * @param namespaceURI Namespace URI
     */
    public void setNamespace ( String prefix, String namespaceURI )
    {
        setNamespaces ( Collections.singletonMap ( prefix, namespaceURI ) );
    }
  
    /**
     * Installs a new Set of Namespace Prefix-to-URI mapping.  <code>DOMCursor</code>
     * can navigate using namespaces, if they were originally present in the
     * <code>Document</code> (using <code>setNamespaceAware ( true )</code>),
     * or if an new Prefix is added or modified.
     * <p>
     * If both <code>prefix</code> and <code>URI</code> are <code>null</code>,
     * then the Namespace with no Prefix is installed, and any other Namespace
     * associated with an empty Prefix must remain elsewhere.
     * <p>
     * If the <code>URI</code> is <code>null</code>, and the <code>prefix</code>
     * is non-empty, then the Prefix is removed.  The <code>DOMCursor</code>
     * then cannot recognize Elements with the Prefix.
     * <p>
     * If the <code>prefix</code> and <code>namespaceURI</code> are both
     * non-<code>null</code>, the prefix is installed and assigned to the
     * URI.  Any formerly used prefix for the <code>namespaceURI</code> is
     * dropped and replaced with the given <code>prefix</code>.  Similarly,
     * the <code>prefix</code> is removed from any other <code>namespaceURI</code>.
     * <p>
     * Note that mixing namespaced and non-namspaced XML documents can lead
     * to duplicate attribute names in an <code>Element</code> when a
     * new Namespace is introduced.  For example, and element modified with
     * <code>removeAllNamespaces()</code> may contain several <code>href</code>
     * attributes.  In this case, the first (i.e. most recently set) <code>href</code>
     * attribute is returned.  Also, the <code>href</code> Attribute is returned by
     * the XPath <code>@href</code>.  All other <code>href</code> attributes can only be
     * explicitely addressed by adding a namespace of the form <i>{<code>ns1</code>}</i><code>:href</code>
     * with some, arbitrary Namespace Prefix <code>ns1</code>, and then using
     * the URI <code>ns1</code> in the path.  It is recommended, and sometimes
     * even mandatory not to mix namespaced and non-namespaced documents, and
     * thus to avoid this problem.
     *
     * @param map Namespace Prefix to Namespace URI mappings
     */
    public void setNamespaces ( Map map )
    {
        if ( element == null )
            throwDocEmpty ();
               
        ops.transferNamespaces ( element, map );
    }

    
    /**
     * Appends an <code>Element</code> child to the current
     * <code>Element</code> or <code>Document</code>.  The child <code>Element</code>
     * is added behind all other <code>Element</code> or <code>Document</code>
     * children.  The <code>Document</code> can contain only one child <code>Element</code>
     * in addition to any comments and processing instructions.  A <code>DOMWriteCursor</code>
     * controlling an empty <code>Document</code> adds the first <code>Element</code>
     * to the <code>Document</code>, but no more <code>Elements</code> can be added.
     * <p>
     * The Namespace of the added <code>Element</code> is set to the
     * given <code>namespaceURI</code>.  If the <code>namespaceURI</code>
     * is <code>null</code>, not Namespace is set.  If a non-<code>null</code>
     * <code>namespaceURI</code> is used, the corresponding Namespace Prefix is
     * looked up.  If no Namespace Prefix mapping exists for the Namespace,
     * the given <code>desiredPrefix</code> is assigned to the Namespace
     * and added to the <code>Document</code>/<code>Element</code>.  If the
     * <code>desiredPrefix</code> is already assigned to some other Namespace,
     * an automatic Prefix is generated to add the namespace.  Alternatively,
     * it is possible to disable prefixing by setting the <code>desiredPrefix</code>
     * to <code>null</code>.  Then, the Namespace is set to the default Namespace
     * (if it was <code>null</code> before), or some existing Namespace-to-Prefix Mapping
     * for the <code>namespaceURI</code> is used.
     * <p>
     * The returned <code>DOMWriteCursor</code> points to the newly created
     * <code>Element</code>.  If this cursor controlled an empty
     * <code>Document</code>, it points to the new <code>Element</code> too.
     *
     * @param namespaceURI   the Namespace URI of the added child.
     * @param desiredPrefix  a desired Namespace Prefix.
     * @param localName      the local name of the added Element.
     * @return the cursor pointing to the added Element.
     *
     * @throws DOMException an attempt was made to insert a child <code>Element</code>
     *      outside the root <code>Element</code>.
     */
    public final DOMWriteCursor addUnder ( String namespaceURI,
                                           String desiredPrefix,
                                           String localName )
    {
        Node n = element;
        if ( n == null )
            n = document;
        
        Element e = ops.appendElementByExpandedName ( n, namespaceURI, desiredPrefix, localName );
        if ( element == null )
            element = e;
        return new DOMWriteCursor ( document, e );
    }


    /**
     * Inserts a new <code>Element</code> as the sibling directly before the
     * current <code>Element</code>.
     *
     * @return the cursor pointing to the added Element.
     * @throws IllegalStateException the document is empty, or the cursor
     *      points to the top element.
     */
    public final DOMWriteCursor addBefore ( String namespaceURI,
                                            String desiredPrefix,
                                            String localName )
        throws IllegalStateException
    {
        if ( element == null )
            throwDocEmpty ();

        if ( element == document.getDocumentElement () )
            throw new IllegalStateException ( "cannot add before top element" );
		
        Node parent = element.getParentNode ();
        Element e = ops.appendElementByExpandedName ( parent, namespaceURI, desiredPrefix, localName );
        parent.removeChild ( e );
        parent.insertBefore ( e, element );
		
        return new DOMWriteCursor ( document, e );
    }
    	
  
    /**
     * Appends a copy of the <code>Element</code> pointed to by
     * <code>copyFrom</code> under the current <code>Element</code>, or
     * under the <code>Document</code> if it is empty.
     *
     * @return the cursor pointing to the copied Element.
     */
    public final DOMWriteCursor copyUnder ( DOMCursor copyFrom )
    {
        if ( copyFrom.element == null )
            throwDocEmpty ();

        Node n = element;
        if ( n == null )
            n = document;
		
        Element e = ops.graft ( n, copyFrom.element );
        if ( element == null )
            element = e;
        return new DOMWriteCursor ( document, e );
    }
    
  
    /**
     * Inserts a copy of the <code>Element</code> pointed to by
     * <code>copyFrom</code> directly before the current <code>Element</code>.
     *
     * @return the cursor pointing to the copied Element.
     * @throws IllegalStateException a document is empty, or the cursor
     *      points to the top element.
     */
    public final DOMWriteCursor copyBefore ( DOMCursor copyFrom )
        throws IllegalStateException
    {
        if ( element == null || copyFrom.element == null )
            throwDocEmpty ();

        if ( element == document.getDocumentElement () )
            throw new IllegalStateException ( "cannot add before top element" );
		
        Node parent = element.getParentNode ();
        Element e = ops.graft ( parent, copyFrom.element );
        parent.removeChild ( e );
        parent.insertBefore ( e, element );
		
        return new DOMWriteCursor ( document, e );
    }

  
    /**
     * Replaces the current <code>Element</code> with a copy of the
     * <code>Element</code> pointed to by <code>copyFrom</code>; afterwards
     * this cursor points to the copy.
     */
    public final void copyOver ( DOMCursor copyFrom )
        throws IllegalStateException
    {
        if ( element == null || copyFrom.element == null )
            throwDocEmpty ();

        if ( element == document.getDocumentElement () )
        {
            remove ();
            copyUnder ( copyFrom );
        }
        else
        {
            DOMWriteCursor wc = copyBefore ( copyFrom );
            remove ();
            element = wc.element;
        }
    }


    /**
     * Moves the <code>Element</code> pointed to by <code>moveFrom</code>
     * under the current <code>Element</code> of the same <code>Document</code>.
     */
    public final void moveUnder ( DOMCursor moveFrom )
        throws IllegalStateException, IllegalArgumentException
    {
        if ( document != moveFrom.document )
            throw new IllegalArgumentException ( "cannot move between documents--use copy instead" );

        if ( element == null )
            throwDocEmpty ();

        Element e = moveFrom.element;
        if ( e == document.getDocumentElement () )
            throw new IllegalArgumentException ( "cannot move the top element" );
		
        ops.transplant ( element, e );
    }

  
    /**
     * Moves the <code>Element</code> pointed to by <code>moveFrom</code>
     * directly before the current <code>Element</code> of the same
     * <code>Document</code>.
     */
    public final void moveBefore ( DOMCursor moveFrom )
        throws IllegalStateException, IllegalArgumentException
    {
        if ( document != moveFrom.document )
            throw new IllegalArgumentException ( "cannot move between documents--use copy instead" );

        if ( element == null )
            throwDocEmpty ();

        Element docElem = document.getDocumentElement ();
        
        if ( element == docElem )
            throw new IllegalStateException ( "cannot add before top element" );

        Element e = moveFrom.element;
        
        if ( e == docElem )
            throw new IllegalArgumentException ( "cannot move the top element" );

        Node parent = element.getParentNode ();
        ops.transplant ( parent, e );
        parent.removeChild ( e );
        parent.insertBefore ( e, element );
    }


    /**
     * Removes the current <code>Element</code>.  The cursor then points to
     * the next sibling, else the previous sibling, else the parent element.
     */
    public final void remove ()
        throws IllegalStateException
    {
        if ( element == null )
            throwDocEmpty ();

        Node parent = element.getParentNode ();
        Element newElem = null;
        
        if ( parent.getNodeType () == Node.ELEMENT_NODE )
        {
            newElem = ops.nextElementSibling ( element );
            if ( newElem == null )
            {
                newElem = ops.previousElementSibling ( element );
                if ( newElem == null )
                    newElem = (Element) parent;
            }
        }
        // if parent is Document, then cursor is set to null
        
        parent.removeChild ( element );
        element = newElem;
    }
    
    
    /**
     * Clears the Element of all content.
     */
    public final void clear ()
        throws IllegalStateException
    {
        if ( element == null )
            throwDocEmpty ();

        ops.removeAllChildren ( element );
    }

}
