/*
 * Loads XML Schema documents into a symbol table of top-level types, elements, attributes, groups
 * and attribute groups, keyed by kind, namespace and local name. The constructor asks the document
 * loader for the required documents, and buildSymbolTable registers each top-level declaration in
 * defMap. Components not yet read are also queued, and processReadQueue resolves them only after
 * every document in the batch is registered. Further namespaces are loaded on demand when an
 * import or a lookup names them. Errors go to the SchemaErrorListener, and a private ReportedError
 * then unwinds the call stack. The first document fixes which schema namespace version applies and
 * triggers registration of the matching built-in datatypes.
 */
package com.prinenex.xml.schema.loader;

import com.prinenex.xml.schema.AttributeDeclaration;
import com.prinenex.xml.schema.DOMOperations;
import com.prinenex.xml.schema.ElementDeclaration;
import com.prinenex.xml.schema.Facet;
import com.prinenex.xml.schema.Schema;
import com.prinenex.xml.schema.SchemaConstants;
import com.prinenex.xml.schema.SchemaErrorListener;
import com.prinenex.xml.schema.SchemaException;
import com.prinenex.xml.schema.Type;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Internal implementation of a loaded schema.
 */
class SchemaImpl implements Schema, SchemaConstants {

  /**
   * Kind prefixes that begin every defMap key built by key(), so a type and an element with the
   * same name, such as "T::item" and "E::item", stay separate entries; getAllDefs also selects
   * entries by these prefixes.
   */
  private static final String TYPE  = "T";
  private static final String ELEM  = "E";
  private static final String GROUP = "G";
  private static final String ATTR  = "A";
  private static final String ATTR_GROUP = "AG";

  // the XML Schema namespace of the product's own schemas
  static final String XML_SCHEMA_NS = "http://www.w3.org/2000/10/XMLSchema";

  /**
   * Shared DOMOperations instance used for namespace-aware names, prefix resolution and
   * element-child walking throughout this class.
   */
  static DOMOperations ops = DOMOperations.getInstance();

  /**
   * Set together with NS_XSI only when buildSymbolTable reads the first schema document; both stay
   * null before that, which the two getters below report as IllegalStateException.
   */
  String NS_XS;   // the XmlSchema namespace we're dealing with
  String NS_XSI;

  private boolean gotFirstSchemaDocument;
  /**
   * Used as the target namespace for documents without a targetNamespace attribute; the
   * constructor sets it to null and nothing here changes it, so such components are keyed with an
   * empty namespace by key().
   */
  private String defaultNamespaceURI;
  private SchemaDocumentLoader docLoader;
  private LinkedList readQueue;                  // definitions still to be resolved
  private HashMap defMap;                        // in-scope definitions
  /**
   * Holds NS_XS once addBuiltinTypes runs, so lookups in the schema namespace itself are answered
   * from the built-ins and never sent to the loader.
   */
  private HashSet namespaces;                    // loaded namespaces
  private AnyTypeImpl anyType;
  private AnyTypeImpl anySimpleType;
  private SchemaErrorListener errorListener;

  /**
  * Constructs a schema using the given schema document loader.  May throw SchemaException.  If an
  * error occurs, the SchemaErrorListener will be called.
  */
  SchemaImpl( SchemaDocumentLoader docLoader, SchemaErrorListener errorListener )
  {
    this.docLoader = docLoader;
    this.errorListener = errorListener;
    this.defaultNamespaceURI = null;
    readQueue = new LinkedList();
    defMap = new HashMap();
    namespaces  = new HashSet();
    try {
      // All required documents are registered before any component is resolved, so references
      // between them are found whatever their order; a null array leaves the schema empty without
      // reporting anything.
      Document [] docs = docLoader.loadRequiredDocuments();
      if( docs != null ) {
        for( int i=0; i < docs.length; i++ )
          buildSymbolTable( docs[i] );
        processReadQueue();
      }
    }
    catch( ReportedError e ) {
    }
    catch( SchemaException e ) {
      // A SchemaException reaches the caller unchanged, while a ReportedError above is dropped
      // because the listener already received that error.
      throw e;
    }
    catch( Throwable e ) {
      // Any other failure is printed and sent to the listener with a null rule, which callListener
      // turns into "null"; the constructor then returns normally with whatever had been registered
      // up to that point.
      e.printStackTrace();
      callListener( null, e.toString() );
    }
  }

  public String getSchemaNamespace()
  {
    if( NS_XS==null ) throw new IllegalStateException();
    return NS_XS;
  }

  public String getSchemaInstanceNamespace()
  {
    if( NS_XSI==null ) throw new IllegalStateException();
    return NS_XSI;
  }

  // thrown after an error has been reported to the listener, to unwind out of the loading routines
  private static class ReportedError extends Error {
  }

  /**
   * Wraps the message as the single value of a SchemaException and hands it to the listener
   * instead of throwing it; this alone does not stop loading.
   */
  private void callListener( String rule, String message )
  {
    if( rule==null ) rule = "null";
    Object [] values = { message };
    SchemaException e = new SchemaException( rule, values );
    errorListener.schemaError( e );
  }

  /**
   * Never returns normally: after notifying the listener it throws ReportedError, which getDef or
   * the constructor catches, so callers can rely on code after an error() call not running.
   */
  void error( String rule, String message )
  {
    callListener( rule, message );
    throw new ReportedError();
  }

  void error( String rule, String message, Node node, String attr )
  {
    error( rule, message, node, attr, null );
  }

  void error( String rule, String message, Node node )
  {
    error( rule, message, node, null, null );
  }

  void error( String rule, String message, Node node, String attr, String attrNS )
  {
    if( attr!=null && node!=null )
      node = ((Element)node).getAttributeNodeNS( attrNS, attr );
    error( rule, "["+getNodePath( node )+"] " +message );
  }

  void error( String rule, Throwable e, Node node, String attr, String attrNS )
  {
    // The stack trace text becomes the message; the flush is needed because the
    // BufferedOutputStream keeps bytes until flushed, which would leave baos empty or cut short.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream( new BufferedOutputStream( baos ) );
    e.printStackTrace( ps );
    ps.flush();
    error( rule, baos.toString(), node, attr, attrNS );
  }

  private String getNodePath( Node node )
  {
    if( node==null ) return "null";
    String name = node.getNodeName();
    String s;
    if( node.getNodeType()==Node.ELEMENT_NODE ) {
      node = node.getParentNode();
      s = getNodePath( node );
      return s + '/' + name;
    }
    else if( node.getNodeType()==Node.ATTRIBUTE_NODE ) {
      node = ((Attr)node).getOwnerElement();
      s = getNodePath( node );
      return s + "/@" + name;
    }
    else if( node.getNodeType()==Node.DOCUMENT_NODE ) {
      return "";
    }
    else
      return "unknown";
  }

  /**
   * A null namespace becomes "", so key("E", null, "order") gives "E::order", the same key as an
   * empty namespace; an empty or null local name is rejected with IllegalArgumentException.
   */
  static String key( String kind, String namespaceURI, String localName )
  {
    if( namespaceURI==null ) namespaceURI = "";
    if( localName==null || localName.length()==0 ) throw new IllegalArgumentException();
    return kind + ':' + namespaceURI + ':' + localName;
  }

  //////////////////////////////////////////////////////////////////////////
  // public accessors for schema components
  //////////////////////////////////////////////////////////////////////////

  public Type getType( String namespaceURI, String localName )
  {
    // Each public lookup goes through getDef, so it may load the namespace and resolve the
    // component first, and returns null when either the namespace or the name is not found.
    return (Type) getDef( TYPE, namespaceURI, localName );
  }

  public ElementDeclaration getElement( String namespaceURI, String localName )
  {
    return  (ElementDeclaration) getDef( ELEM, namespaceURI, localName );
  }

  public AttributeDeclaration getAttribute( String namespaceURI, String localName )
  {
    return  (AttributeDeclaration) getDef( ATTR, namespaceURI, localName );
  }

  /**
   * Returned lists include the built-in types registered by addBuiltinTypes, along with everything
   * loaded so far; namespaces not yet loaded contribute nothing.
   */
  public Iterator getAllTypes()
  {
    return getAllDefs( TYPE );
  }

  public Iterator getAllElements()
  {
    return getAllDefs( ELEM );
  }

  public Iterator getAllAttributes()
  {
    return getAllDefs( ATTR );
  }

  /**
   * The ':' appended to the kind keeps "A" from matching attribute-group keys, since
   * "AG:x".startsWith("A:") is false. The result is a snapshot list of matching values, and these
   * components are not resolved here, unlike in getDef.
   */
  private Iterator getAllDefs( String kind )
  {
    kind += ':';
    ArrayList list = new ArrayList();
    Iterator i = defMap.keySet().iterator();
    while( i.hasNext() ) {
      String key = (String) i.next();
      if( key.startsWith( kind ) ) {
        SchemaComponentBase sc = (SchemaComponentBase) defMap.get( key );
        list.add( defMap.get( key ) );
      }
    }
    return list.iterator();
  }

  //////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////

  TypeImpl getType( Element element, String ref )
  {
    // These package-level lookups take a prefixed reference as written in a schema attribute and
    // resolve its prefix against the given element; unlike the public getters they report a
    // failure as an error.
    return (TypeImpl) getByRef( element, ref, TYPE, "type" );
  }

  ElementDeclarationImpl getElement( Element element, String ref )
  {
    return (ElementDeclarationImpl) getByRef( element, ref, ELEM, "element" );
  }

  AttributeDeclarationImpl getAttribute( Element element, String ref )
  {
    return (AttributeDeclarationImpl) getByRef( element, ref, ATTR, "attribute" );
  }

  ParticleImpl getGroupParticle( Element element, String ref )
  {
    return (ParticleImpl) getByRef( element, ref, GROUP, "group" );
  }

  AttributeGroupImpl getAttributeGroup( Element element, String ref )
  {
    return (AttributeGroupImpl) getByRef( element, ref, ATTR_GROUP, "attributeGroup" );
  }

  /**
   * Splits the reference into prefix and local name and resolves the prefix in the element's
   * scope. A prefix with no binding is an error. Because error() throws, this never returns null:
   * it either finds the component through getDef or raises a ReportedError after reporting
   * "<label> not found".
   */
  private SchemaComponentBase getByRef( Element element, String ref, String kind, String label )
  {
    String name = ops.getLocalName( ref );
    String prefix = ops.getPrefix( ref );
    String namespaceURI = ops.resolvePrefix( prefix, element );
    if( prefix != null && namespaceURI == null )
      error( null, "namespace prefix not found: " + prefix, element );
    SchemaComponentBase sc = getDef( kind, namespaceURI, name );
    if( sc == null )
      error( null, label + " not found: " + name + ' ' + namespaceURI, element );
    return sc;
  }

  /**
   * The namespace is loaded first so its definitions are in defMap before the key is looked up. A
   * ReportedError raised while loading or resolving is turned into a null result, because the
   * listener has already been told.
   */
  private SchemaComponentBase getDef( String kind, String namespaceURI, String localName )
  {
    try {
      if( !loadNamespace( namespaceURI ) ) return null;
      String key = key( kind, namespaceURI, localName );
      SchemaComponentBase sc = (SchemaComponentBase) defMap.get( key );
      if( sc==null ) {
        return null;
      }
      sc.resolve();
      return sc;
    }
    catch( ReportedError e ) {
      return null;
    }
  }

  private void registerType( TypeImpl type )
  {
    registerDef( TYPE, type );
  }

  private void registerDef( String kind, SchemaComponentImpl sc )
  {
    registerDef( kind, sc.getNamespaceURI(), sc.getLocalName(), sc );
  }

  /**
   * A second registration with the same key replaces the first in defMap; only components whose
   * hasBeenRead flag is false are queued, so built-ins or others already read are never resolved
   * by processReadQueue.
   */
  private void registerDef( String kind, String namespaceURI, String name, SchemaComponentBase sc )
  {
    defMap.put( key( kind, namespaceURI, name ), sc );
    if( !sc.hasBeenRead )
      readQueue.add( sc );
  }

  /**
   * Both built-in any types are null until the first schema document has been read, because
   * addBuiltinTypes creates them.
   */
  AnyTypeImpl getAnyType()
  {
    return anyType;
  }

  AnyTypeImpl getAnySimpleType()
  {
    return anySimpleType;
  }

  ///////////////////////////////////////////////////////////////////
  ///////////////////////////////////////////////////////////////////

  private boolean loadNamespace( String namespaceURI )
  {
    // An empty or null namespace is taken as already available, since no-namespace components come
    // from documents loaded earlier rather than from the loader.
    if( namespaceURI==null || namespaceURI.length()==0 ) return true;
    if( namespaces.contains( namespaceURI ) ) return true;
    Document [] docs = docLoader.loadDocumentsByNamespace( namespaceURI );
    if( docs != null ) {
      // The namespace is recorded before its documents are processed, so an import cycle that
      // leads back here returns true at the check above instead of loading the same documents
      // again.
      namespaces.add( namespaceURI );
      for( int i=0; i < docs.length; i++ )
        buildSymbolTable( docs[i] );
      processReadQueue();
      return true;
    }
    else
      return false;
  }

  private void doImport( Element e )
  {
    // DOM getAttribute returns "" for a missing attribute, hence the length test rather than a
    // null test.
    String ns = e.getAttribute( "namespace" );
    if( ns.length()==0 )
      error( null, "<import> must have 'namespace' attribute", e );
    if( !loadNamespace( ns ) )
      error( null, "imported namespace not found: "+ns, e );
  }

  /**
   * Accepts either supported schema namespace URI without depending on NS_XS, so parentIsSchema
   * works before or regardless of the version chosen.
   */
  static boolean isSomeSchemaNamespace( String uri )
  {
    return "http://www.w3.org/2001/XMLSchema".equals( uri ) || "http://www.w3.org/2000/10/XMLSchema".equals( uri );
  }

  private void buildSymbolTable( Document schemaDoc )
  {
    Element schema = schemaDoc.getDocumentElement();
    // A document whose root element is not named "schema" is skipped silently, with nothing
    // reported.
    if( !"schema".equals( ops.getLocalName( schema ) ) )
      return;
    String targetNamespace = schema.getAttribute( "targetNamespace" );
    // For example, a document with no targetNamespace attribute gets defaultNamespaceURI, so its
    // components are keyed with an empty namespace.
    if( targetNamespace.length()==0 )
      targetNamespace = defaultNamespaceURI;
    String schemaNamespace = ops.getNamespaceURI( schema );
    // The first schema document fixes the namespace version for the whole schema; any later
    // document using the other version is rejected.
    if( gotFirstSchemaDocument ) {
      if( !NS_XS.equals( schemaNamespace ) ) {
        error( null, "may not mix different versions of the schema namespace URI", schema );
        return;
      }
    }
    else {
      if( "http://www.w3.org/2001/XMLSchema".equals( schemaNamespace ) ) {
        NS_XS  = "http://www.w3.org/2001/XMLSchema";
        NS_XSI = "http://www.w3.org/2001/XMLSchema-instance";
      }
      else if( "http://www.w3.org/2000/10/XMLSchema".equals( schemaNamespace ) ) {
        NS_XS  = "http://www.w3.org/2000/10/XMLSchema";
        NS_XSI = "http://www.w3.org/2000/10/XMLSchema-instance";
      }
      else {
        error( null, "unknown schema namespace: " + schemaNamespace, schema );
        return;
      }
      // The flag is set just before the built-ins are added, so addBuiltinTypes runs once per
      // schema, with the NS_XS chosen above.
      gotFirstSchemaDocument = true;
      addBuiltinTypes();
    }
    // Only direct element children of the schema element in the chosen schema namespace are
    // examined; annotations and other non-schema elements are passed over.
    for( Element e = ops.firstElementChild( schema ); e != null; e = ops.nextElementSibling( e ) ) {
      if( !NS_XS.equals( ops.getNamespaceURI( e ) ) )
        continue;                                // skip non-schema elements
      String tag = ops.getLocalName( e );
      // A declaration without a name attribute gets "" here, which key() rejects when the
      // component is registered.
      String name = e.getAttribute( "name" );
      // An import is loaded at once: the new namespace's documents are registered and the whole
      // read queue is drained, including components already registered from earlier in this
      // document, before the remaining siblings are read.
      if( tag.equals( "import" ) )
        doImport( e );
      else if( tag.equals( "include" ) || tag.equals( "redefine" ) )
        error( null, "<include> and <redefine> not allowed", e );
      else if( tag.equals( "simpleType" ) ) {
        SimpleTypeImpl type = new SimpleTypeImpl( e, targetNamespace, name, this );
        registerType( type );
      }
      else if( tag.equals( "complexType" ) ) {
        ComplexTypeImpl type = new ComplexTypeImpl( e, targetNamespace, name, this );
        registerType( type );
      }
      else if( tag.equals( "element" ) ) {
        ElementDeclarationImpl elem = new ElementDeclarationImpl( e, targetNamespace, name, this );
        registerDef( ELEM, elem );
      }
      else if( tag.equals( "attribute" ) ) {
        AttributeDeclarationImpl attr = new AttributeDeclarationImpl( e, targetNamespace, name, this );
        registerDef( ATTR, attr );
      }
      else if( tag.equals( "group" ) ) {
        ParticleImpl particle = new ParticleImpl( e, this );
        registerDef( GROUP, targetNamespace, name, particle );
      }
      else if( tag.equals( "attributeGroup" ) ) {
        // An attribute group is built from the first element child of the declaration rather than
        // from the declaration element itself, and is keyed under the declaration's name.
        AttributeGroupImpl group = new AttributeGroupImpl( ops.firstElementChild( e ), this );
        registerDef( ATTR_GROUP, targetNamespace, name, group );
      }
    }
  }

  private void processReadQueue()
  {
    // The queue is drained in FIFO order; resolving a component can load another namespace, which
    // adds to the queue and drains it through a nested call, so the loop rechecks emptiness on
    // every pass.
    while( !readQueue.isEmpty() ) {
      SchemaComponentBase sc = (SchemaComponentBase) readQueue.remove( 0 );
      sc.resolve();
    }
  }

  /**
   * Gets a value from the ancestor <code>schema</code> element.
   */
  String getSchemaAttribute( Node node, String name )
  {
    // Walks up through ancestors, skipping non-element nodes, and returns the named attribute of
    // the nearest schema element in NS_XS; per DOM an absent attribute gives "".
    for(; node != null; node = ops.parent( node ) ) {
      if( node.getNodeType() != Node.ELEMENT_NODE )
        continue;
      if( ops.matchName( node, NS_XS, "schema" ) )
        return ((Element)node).getAttribute( name );
    }
    // Reached only when no schema ancestor exists, with node already null, so the reported path is
    // "null"; error() throws, so the return below never runs.
    error( null, "schema element not found", node );
    return null; // not reached
  }

  /**
   * Determines whether the parent of the given element is the schema
   * element.
   */
  static boolean parentIsSchema( Node node )
  {
    // Looks only at the direct parent and accepts either schema namespace version.
    node = node.getParentNode();
    return isSomeSchemaNamespace( ops.getNamespaceURI( node ) )
      && "schema".equals( ops.getLocalName( node ) );
  }

  ///////////////////////////////////////////////////////////////////
  // built-in schema definitions
  ///////////////////////////////////////////////////////////////////

  /**
   * Invoked from buildSymbolTable when the first schema namespace is seen.
   */
  void addBuiltinTypes()
  {
    // Registering NS_XS as loaded makes loadNamespace answer true for the schema namespace, so
    // built-in references never go to the document loader.
    namespaces.add( NS_XS );

    // anyType is registered first because anySimpleType is constructed from it.
    anyType = new AnyTypeImpl( this );
    registerType( anyType );

    anySimpleType = new AnyTypeImpl( anyType, this );
    registerType( anySimpleType );

    // Each whitespace facet array is one object reused by every type that receives it.
    Facet [] wsPreserve = { new FacetImpl.WhiteSpace( WS_PRESERVE, false ) };
    Facet [] wsReplace = { new FacetImpl.WhiteSpace( WS_REPLACE, true ) };
    Facet [] wsCollapse = { new FacetImpl.WhiteSpace( WS_COLLAPSE, true ) };

    // built-in simple types
    registerType( new SimpleTypeImpl( NS_XS, "string", this, SV_ATOMIC, null, ValueType.STRING, wsPreserve, false, false, SC_COUNTABLY_INFINITE, false ) );
    registerType( new SimpleTypeImpl( NS_XS, "boolean", this, SV_ATOMIC, null, ValueType.BOOLEAN, wsCollapse, false, false, SC_FINITE, false ) );

    registerType( new SimpleTypeImpl( NS_XS, "float", this, SV_ATOMIC, null, ValueType.FLOAT, wsCollapse, true, true, SC_FINITE, true ) );
    registerType( new SimpleTypeImpl( NS_XS, "double", this, SV_ATOMIC, null, ValueType.DOUBLE, wsCollapse, true, true, SC_FINITE, true ) );
    registerType( new SimpleTypeImpl( NS_XS, "decimal", this, SV_ATOMIC, null, ValueType.DECIMAL, wsCollapse, true , false, SC_COUNTABLY_INFINITE, true ) );

    registerType( new SimpleTypeImpl( NS_XS, "QName", this, SV_ATOMIC, null, ValueType.QNAME, wsCollapse, true , false, SC_COUNTABLY_INFINITE, false ) );

    // This is a reference comparison; NS_XS was assigned from an identical string literal, and
    // Java interns identical literals, so the test holds exactly when the 2000/10 version was
    // chosen.
    if( NS_XS=="http://www.w3.org/2000/10/XMLSchema" ) {
      // datatypes of the 2000/10 schema namespace
      registerType( new SimpleTypeImpl( NS_XS, "timeDuration", this, SV_ATOMIC, null, ValueType.TIME_DURATION, wsCollapse, true, false, SC_COUNTABLY_INFINITE, false ) );
      registerType( new SimpleTypeImpl( NS_XS, "recurringDuration", this, SV_ATOMIC, null, null, wsCollapse, true, false, SC_COUNTABLY_INFINITE, false ) );
      registerType( new SimpleTypeImpl( NS_XS, "binary", this, SV_ATOMIC, null, null, wsCollapse, false, false, SC_COUNTABLY_INFINITE, false ) );
      registerType( new SimpleTypeImpl( NS_XS, "uriReference", this, SV_ATOMIC, null, ValueType.URI_REFERENCE, wsCollapse, false, false, SC_COUNTABLY_INFINITE, false ) );
      // Base types are given by local name within NS_XS, and each base named in this method is
      // registered earlier in it, such as QName here or recurringDuration for the time types
      // below.
      registerType( new SimpleTypeImpl( NS_XS, "NOTATION", this, SV_ATOMIC, "QName", null, null, true, false, SC_COUNTABLY_INFINITE, false ) );

      registerType( new SimpleTypeImpl( NS_XS, "CDATA", this, SV_ATOMIC, "string", null, wsReplace, false, false, SC_COUNTABLY_INFINITE, false ) );
      registerType( new SimpleTypeImpl( NS_XS, "token", this, SV_ATOMIC, "CDATA", null, wsCollapse, false, false, SC_COUNTABLY_INFINITE, false ) );

      registerType( new SimpleTypeImpl( NS_XS, "timeInstant", this, SV_ATOMIC, "recurringDuration", ValueType.TIME_INSTANT, null, true, false, SC_COUNTABLY_INFINITE, false ) );
      registerType( new SimpleTypeImpl( NS_XS, "time", this, SV_ATOMIC, "recurringDuration", ValueType.TIME, null, true, false, SC_COUNTABLY_INFINITE, false ) );
      registerType( new SimpleTypeImpl( NS_XS, "timePeriod", this, SV_ATOMIC, "recurringDuration", null, null, true, false, SC_COUNTABLY_INFINITE, false ) );
      registerType( new SimpleTypeImpl( NS_XS, "date", this, SV_ATOMIC, "timePeriod", ValueType.DATE, null, true, false, SC_COUNTABLY_INFINITE, false ) );
      registerType( new SimpleTypeImpl( NS_XS, "month", this, SV_ATOMIC, "timePeriod", ValueType.MONTH, null, true, false, SC_COUNTABLY_INFINITE, false ) );
      registerType( new SimpleTypeImpl( NS_XS, "year", this, SV_ATOMIC, "timePeriod", ValueType.YEAR, null, true, false, SC_COUNTABLY_INFINITE, false ) );
      registerType( new SimpleTypeImpl( NS_XS, "century", this, SV_ATOMIC, "timePeriod", ValueType.CENTURY, null, true, false, SC_COUNTABLY_INFINITE, false ) );

      registerType( new SimpleTypeImpl( NS_XS, "recurringDate", this, SV_ATOMIC, "recurringDuration", ValueType.RECURRING_DATE, null, true, false, SC_COUNTABLY_INFINITE, false ) );
      registerType( new SimpleTypeImpl( NS_XS, "recurringDay", this, SV_ATOMIC, "recurringDuration", ValueType.RECURRING_DAY, null, true, false, SC_COUNTABLY_INFINITE, false ) );
    }
    else {
      // datatypes of the 2001 schema namespace
      registerType( new SimpleTypeImpl( NS_XS, "duration", this, SV_ATOMIC, null, ValueType.TIME_DURATION, wsCollapse, true, false, SC_COUNTABLY_INFINITE, false ) );
      registerType( new SimpleTypeImpl( NS_XS, "dateTime", this, SV_ATOMIC, null, ValueType.TIME_INSTANT, wsCollapse, true, false, SC_COUNTABLY_INFINITE, false ) );
      registerType( new SimpleTypeImpl( NS_XS, "time", this, SV_ATOMIC, null, ValueType.TIME, wsCollapse, true, false, SC_COUNTABLY_INFINITE, false ) );
      registerType( new SimpleTypeImpl( NS_XS, "date", this, SV_ATOMIC, null, ValueType.DATE, wsCollapse, true, false, SC_COUNTABLY_INFINITE, false ) );
      registerType( new SimpleTypeImpl( NS_XS, "gYearMonth", this, SV_ATOMIC, null, ValueType.MONTH, wsCollapse, true, false, SC_COUNTABLY_INFINITE, false ) );
      registerType( new SimpleTypeImpl( NS_XS, "gYear", this, SV_ATOMIC, null, ValueType.YEAR, wsCollapse, true, false, SC_COUNTABLY_INFINITE, false ) );
      registerType( new SimpleTypeImpl( NS_XS, "gMonthDay", this, SV_ATOMIC, null, ValueType.RECURRING_DATE, wsCollapse, true, false, SC_COUNTABLY_INFINITE, false ) );
      registerType( new SimpleTypeImpl( NS_XS, "gDay", this, SV_ATOMIC, null, ValueType.RECURRING_DAY, wsCollapse, true, false, SC_COUNTABLY_INFINITE, false ) );
      registerType( new SimpleTypeImpl( NS_XS, "gMonth", this, SV_ATOMIC, null, ValueType.RECURRING_MONTH, wsCollapse, true, false, SC_COUNTABLY_INFINITE, false ) );
      registerType( new SimpleTypeImpl( NS_XS, "hexBinary", this, SV_ATOMIC, null, ValueType.BINARY_HEX, wsCollapse, false, false, SC_COUNTABLY_INFINITE, false ) );
      registerType( new SimpleTypeImpl( NS_XS, "base64Binary", this, SV_ATOMIC, null, ValueType.BINARY_BASE64, wsCollapse, false, false, SC_COUNTABLY_INFINITE, false ) );
      registerType( new SimpleTypeImpl( NS_XS, "anyURI", this, SV_ATOMIC, null, ValueType.URI_REFERENCE, wsCollapse, false, false, SC_COUNTABLY_INFINITE, false ) );
      registerType( new SimpleTypeImpl( NS_XS, "NOTATION", this, SV_ATOMIC, null, ValueType.QNAME, wsCollapse, true, false, SC_COUNTABLY_INFINITE, false ) );

      registerType( new SimpleTypeImpl( NS_XS, "normalizedString", this, SV_ATOMIC, "string", null, wsReplace, false, false, SC_COUNTABLY_INFINITE, false ) );
      registerType( new SimpleTypeImpl( NS_XS, "token", this, SV_ATOMIC, "normalizedString", null, wsCollapse, false, false, SC_COUNTABLY_INFINITE, false ) );
    }

    // Name and NCName are shared by both versions; their base "token" was registered in whichever
    // version branch ran above.
    registerType( new SimpleTypeImpl( NS_XS, "Name", this, SV_ATOMIC, "token", ValueType.NAME, null, false, false, SC_COUNTABLY_INFINITE, false ) );
    registerType( new SimpleTypeImpl( NS_XS, "NCName", this, SV_ATOMIC, "Name", ValueType.NCNAME, null, false, false, SC_COUNTABLY_INFINITE, false ) );

    if( NS_XS=="http://www.w3.org/2000/10/XMLSchema" ) {
      // In the 2000/10 version ID, IDREF and ENTITY have no named base, while in the 2001 version
      // they derive from NCName; both carry the NCName value type.
      registerType( new SimpleTypeImpl( NS_XS, "ID", this, SV_ATOMIC, null, ValueType.NCNAME, wsCollapse, true, false, SC_COUNTABLY_INFINITE, false ) );
      registerType( new SimpleTypeImpl( NS_XS, "IDREF", this, SV_ATOMIC, null, ValueType.NCNAME, wsCollapse, true, false, SC_COUNTABLY_INFINITE, false ) );
      registerType( new SimpleTypeImpl( NS_XS, "ENTITY", this, SV_ATOMIC, null, ValueType.NCNAME, wsCollapse, true, false, SC_COUNTABLY_INFINITE, false ) );
    }
    else {
      registerType( new SimpleTypeImpl( NS_XS, "ID", this, SV_ATOMIC, "NCName", ValueType.NCNAME, wsCollapse, true, false, SC_COUNTABLY_INFINITE, false ) );
      registerType( new SimpleTypeImpl( NS_XS, "IDREF", this, SV_ATOMIC, "NCName", ValueType.NCNAME, wsCollapse, true, false, SC_COUNTABLY_INFINITE, false ) );
      registerType( new SimpleTypeImpl( NS_XS, "ENTITY", this, SV_ATOMIC, "NCName", ValueType.NCNAME, wsCollapse, true, false, SC_COUNTABLY_INFINITE, false ) );
    }

    registerType( new SimpleTypeImpl( NS_XS, "language", this, SV_ATOMIC, "token", null, null, false, false, SC_COUNTABLY_INFINITE, false ) );

    // List types pass SV_LIST with the item type's name in the base position, so IDREFS, ENTITIES
    // and NMTOKENS rest on IDREF, ENTITY and NMTOKEN.
    registerType( new SimpleTypeImpl( NS_XS, "IDREFS", this, SV_LIST, "IDREF", null, null, false, false, SC_COUNTABLY_INFINITE, false ) );
    registerType( new SimpleTypeImpl( NS_XS, "ENTITIES", this, SV_LIST, "ENTITY", null, null, false, false, SC_COUNTABLY_INFINITE, false ) );
    registerType( new SimpleTypeImpl( NS_XS, "NMTOKEN", this, SV_ATOMIC, "token", ValueType.NMTOKEN, null, false, false, SC_COUNTABLY_INFINITE, false ) );
    registerType( new SimpleTypeImpl( NS_XS, "NMTOKENS", this, SV_LIST, "NMTOKEN", null, null, false, false, SC_COUNTABLY_INFINITE, false ) );

    // integer types derived from decimal
    registerType( new SimpleTypeImpl( NS_XS, "integer", this, SV_ATOMIC, "decimal", ValueType.INTEGER,
      new Facet[] { new FacetImpl.Scale( new Long( 0 ), true, ValueType.INTEGER ) }, true, false, SC_COUNTABLY_INFINITE, true ) );

    // The integer chain narrows by facets alone: nonPositiveInteger caps integer at 0, and
    // negativeInteger then caps its parent at -1.
    registerType( new SimpleTypeImpl( NS_XS, "nonPositiveInteger", this, SV_ATOMIC, "integer", null,
      new Facet[] { new FacetImpl.MaxInclusive( BigInteger.valueOf( 0 ), false, ValueType.INTEGER ) }, true, false, SC_COUNTABLY_INFINITE, true ) );

    registerType( new SimpleTypeImpl( NS_XS, "negativeInteger", this, SV_ATOMIC, "nonPositiveInteger", null,
      new Facet[] { new FacetImpl.MaxInclusive( BigInteger.valueOf( -1 ), false, ValueType.INTEGER ) }, true, false, SC_COUNTABLY_INFINITE, true ) );

    // The signed types pass SC_FINITE, unlike the unbounded integer types, with bounds taken from
    // the Java primitives: long covers -9223372036854775808 to 9223372036854775807, and each
    // narrower type derives from the next wider one.
    registerType( new SimpleTypeImpl( NS_XS, "long", this, SV_ATOMIC, "integer", null,
      new Facet[] {
        new FacetImpl.MaxInclusive( BigInteger.valueOf( Long.MAX_VALUE ), false, ValueType.INTEGER ),
        new FacetImpl.MinInclusive( BigInteger.valueOf( Long.MIN_VALUE ), false, ValueType.INTEGER )
      }, true, true, SC_FINITE, true ) );

    registerType( new SimpleTypeImpl( NS_XS, "int", this, SV_ATOMIC, "long", null,
      new Facet[] {
        new FacetImpl.MaxInclusive( BigInteger.valueOf( Integer.MAX_VALUE ), false, ValueType.INTEGER ),
        new FacetImpl.MinInclusive( BigInteger.valueOf( Integer.MIN_VALUE ), false, ValueType.INTEGER )
      }, true, true, SC_FINITE, true ) );

    registerType( new SimpleTypeImpl( NS_XS, "short", this, SV_ATOMIC, "int", null,
      new Facet[] {
        new FacetImpl.MaxInclusive( BigInteger.valueOf( Short.MAX_VALUE ), false, ValueType.INTEGER ),
        new FacetImpl.MinInclusive( BigInteger.valueOf( Short.MIN_VALUE ), false, ValueType.INTEGER )
      }, true, true, SC_FINITE, true ) );

    registerType( new SimpleTypeImpl( NS_XS, "byte", this, SV_ATOMIC, "short", null,
      new Facet[] {
        new FacetImpl.MaxInclusive( BigInteger.valueOf( Byte.MAX_VALUE ), false, ValueType.INTEGER ),
        new FacetImpl.MinInclusive( BigInteger.valueOf( Byte.MIN_VALUE ), false, ValueType.INTEGER )
      }, true, true, SC_FINITE, true ) );

    // nonNegativeInteger sets a lower bound of 0 with no upper bound; the unsigned types below add
    // only upper bounds to it.
    registerType( new SimpleTypeImpl( NS_XS, "nonNegativeInteger", this, SV_ATOMIC, "integer", null,
      new Facet[] { new FacetImpl.MinInclusive( BigInteger.valueOf( 0 ), false, ValueType.INTEGER ) }, true, false, SC_COUNTABLY_INFINITE, true ) );

    // The literal is 2^64 - 1, the largest unsignedLong, which does not fit in a Java long and so
    // is built from a string.
    registerType( new SimpleTypeImpl( NS_XS, "unsignedLong", this, SV_ATOMIC, "nonNegativeInteger", null,
      new Facet[] { new FacetImpl.MaxInclusive( new BigInteger( "18446744073709551615" ), false, ValueType.INTEGER ) }, true, true, SC_FINITE, true ) );

    // Each unsigned maximum is twice the signed maximum plus one: 2147483647 shifted left becomes
    // 4294967294, and setting bit 0 gives 4294967295; the same steps give 65535 from 32767 and 255
    // from 127.
    registerType( new SimpleTypeImpl( NS_XS, "unsignedInt", this, SV_ATOMIC, "unsignedLong", null,
      new Facet[] { new FacetImpl.MaxInclusive( BigInteger.valueOf( Integer.MAX_VALUE ) .shiftLeft( 1 ) .setBit( 0 ), false, ValueType.INTEGER ) }, true, true, SC_FINITE, true ) );

    registerType( new SimpleTypeImpl( NS_XS, "unsignedShort", this, SV_ATOMIC, "unsignedInt", null,
      new Facet[] { new FacetImpl.MaxInclusive( BigInteger.valueOf( Short.MAX_VALUE ) .shiftLeft( 1 ) .setBit( 0 ), false, ValueType.INTEGER ) }, true, true, SC_FINITE, true ) );

    registerType( new SimpleTypeImpl( NS_XS, "unsignedByte", this, SV_ATOMIC, "unsignedShort", null,
      new Facet[] { new FacetImpl.MaxInclusive( BigInteger.valueOf( Byte.MAX_VALUE ).shiftLeft( 1 ).setBit( 0 ), false, ValueType.INTEGER ) }, true, true, SC_FINITE, true ) );

    // positiveInteger bounds nonNegativeInteger below at 1, which leaves 0 out of its range.
    registerType( new SimpleTypeImpl( NS_XS, "positiveInteger", this, SV_ATOMIC, "nonNegativeInteger", null,
      new Facet[] { new FacetImpl.MinInclusive( BigInteger.valueOf( 1 ), false, ValueType.INTEGER ) }, true, false, SC_COUNTABLY_INFINITE, true ) );

  }
}
