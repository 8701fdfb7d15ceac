/*
 * Namespace-aware DOM helpers covering tree navigation that skips non-element nodes, splitting
 * qualified names, resolving prefixes and namespaces from ancestor xmlns attributes,
 * slash-separated node paths, text extraction, and XML Schema whitespace normalisation. parent
 * treats an attribute's owner element as its parent, and depth, resolvePrefix and
 * reverseResolvePrefix all climb the tree through it. getNamespaceURI builds on getPrefix and
 * resolvePrefix, and matchName builds on getNamespaceURI and getLocalName. No method reads or
 * writes instance fields, so the shared default instance can serve any caller.
 */
package com.prinenex.xml.schema;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/*  Standard DOM2-DOM3 operations.
    ================ */
public class DOMOperations implements SchemaConstants{

   static DOMOperations defaultInstance=new DOMOperations();

   public static DOMOperations getInstance() {return defaultInstance;}

   /**
    * Find the first element child.
    */
   public Element firstElementChild(Node parent) {
      // Text, comment and other non-element children are skipped, and the result is null when the
      // parent has no element child.
      for(Node n=parent.getFirstChild();n!=null;n=n.getNextSibling())
         if(n.getNodeType()==Node.ELEMENT_NODE)
            return (Element) n;
      return null;
   }

     
   /**
    * Find the next element sibling.
    */
   public Element nextElementSibling(Node s) {
      for(Node n=s.getNextSibling();n!=null;n=n.getNextSibling())
         if(n.getNodeType()==Node.ELEMENT_NODE)
            return (Element) n;
      return null;
   }

   /** Find the parent */
   public Node parent(Node n) {
      // DOM gives attributes no parent node, so an attribute's owner element is used instead,
      // which lets depth and the prefix lookups climb upward from an attribute.
      if(n.getNodeType()==Node.ATTRIBUTE_NODE)
         return ((Attr) n).getOwnerElement();
      else
         return n.getParentNode();
   }

   /** Find the depth in the tree */
   public int depth(Node n) {
      // Starting at -1 makes a document node depth 0: for a root element the loop runs twice
      // (root, then document) and returns 1, and an attribute on the root gets 2.
      int depth=-1;
      while(n!=null) {
         n=parent(n);
         depth++;
      }
      return depth;
   }

   /** Find the document */
   public Document document(Node n) {
      // A document's own getOwnerDocument is null, so document nodes return themselves.
      if(n.getNodeType()==Node.DOCUMENT_NODE)
         return (Document) n;
      else
         return n.getOwnerDocument();
   }

   // From the Standard DOM2
   public String getLocalName(String name) {
      // The split is at the last colon, so "a:b" gives "b", and a name without a colon is returned
      // whole.
      int colonPos=name.lastIndexOf(':');
      if(colonPos==-1)
         return name;
      return name.substring(colonPos+1,name.length());
   }

   // From DOM3 or the Standard DOM2
   public String getLocalName(Node n) {
      switch(n.getNodeType()) {
         case Node.ELEMENT_NODE:
         case Node.ATTRIBUTE_NODE:
            // getLocalName is null for nodes created with DOM Level 1 methods, so the local part
            // is then taken from the qualified node name.
            String name=n.getLocalName();
            if(name!=null)
               return name;
            else
               return getLocalName(n.getNodeName());
         default:
            return null;
      }
   }

   // From the DOM2 and the Standard DOM2
   public String getPrefix(String name) {
      // Returns null rather than an empty string when there is no colon, and "a:b" gives "a".
      int colonPos=name.lastIndexOf(':');
      if(colonPos==-1)
         return null;
      return name.substring(0,colonPos);
   }

   // From DOM3 or the Standard DOM2
   public String getPrefix(Node n) {
      switch(n.getNodeType()) {
         case Node.ELEMENT_NODE:
         case Node.ATTRIBUTE_NODE:
            String name=n.getPrefix();
            if(name!=null)
               return name;
            else
               return getPrefix(n.getNodeName());
         default:
            return null;
      }
   }

   // From DOM3 or the Standard DOM2
   public String resolvePrefix(String prefix,Node n) {
      // The xml and xmlns prefixes map to fixed URIs, so they are answered without searching the
      // tree.
      if("xml".equals(prefix)) {
         return NS_XML;
      }
      if("xmlns".equals(prefix)) {
         return NS_XMLNS;
      }

      // Climbs from n through its ancestors, so the nearest declaration wins, and a null prefix
      // looks for a default xmlns declaration. Returns null when no declaration is found.
      while(n!=null) {
         if(n.getNodeType()==Node.ELEMENT_NODE) {
            Element e=(Element) n;
            Attr attr;
            if(prefix==null)
               attr=e.getAttributeNode("xmlns");
            else
               attr=e.getAttributeNode("xmlns:"+prefix);
            if(attr!=null)
               return attr.getValue();
         }
         n=parent(n);
      }
      return null;
   }

   // From DOM3 or the Standard DOM2
   public String reverseResolvePrefix(String namespaceURI,Node n) {
      // A null URI is treated as "", so it can match an xmlns="" declaration, which yields null.
      if(namespaceURI==null)
         namespaceURI="";
      else if(NS_XML.equals(namespaceURI)) {
         return "xml";
      } else if(NS_XMLNS.equals(namespaceURI)) {
         return "xmlns";
      }

      // Each ancestor's attributes are scanned for a value equal to the URI, nearest ancestor
      // first. A default declaration gives null (no prefix), and xmlns:p gives p.
      while(n!=null) {
         if(n.getNodeType()==Node.ELEMENT_NODE) {
            Element e=(Element) n;
            NamedNodeMap nm=e.getAttributes();
            for(int i=0;i<nm.getLength();i++) {
               Attr attr=(Attr) nm.item(i);
               if(attr.getNodeValue().equals(namespaceURI)) {
                  String aname=attr.getNodeName();
                  if(aname.equals("xmlns")) {
                     return null;
                  } else if(aname.startsWith("xmlns:")) {
                     return aname.substring(6);
                  }
               }
            }
         }
         n=parent(n);
      }
      // When no declaration binds the URI, the URI itself is returned in brackets, e.g. "[urn:x]",
      // so the result is still printable, though it is not a usable prefix.
      return "["+namespaceURI+"]";
   }

   // From DOM3 or the Standard DOM2
   public String getNamespaceURI(Node n) {
      short nodeType=n.getNodeType();
      switch(nodeType) {
         case Node.ELEMENT_NODE:
         case Node.ATTRIBUTE_NODE:
            String name=n.getNodeName();
            // Namespace declaration attributes belong to the xmlns namespace whatever their
            // prefix.
            if(name.equals("xmlns") || name.startsWith("xmlns:")) {
               return NS_XMLNS;
            }
            // Unprefixed attributes are in no namespace, unlike unprefixed elements, which take
            // the default namespace found by resolvePrefix with a null prefix.
            if(getPrefix(n)==null && n.getNodeType()==Node.ATTRIBUTE_NODE) {
               return null;
            }

            String prefix=getPrefix(n);
            if(nodeType==Node.ATTRIBUTE_NODE && prefix==null)
               return null;

            return resolvePrefix(getPrefix(n),n);

         default:
            return null;
      }
   }

   // This method can handle null components
   public boolean matchName(Node n,String namespaceURI,String localName) {
      String nns=getNamespaceURI(n);
      String nln=getLocalName(n);
      // A null on either side matches only null, so a name in no namespace must be matched with
      // namespaceURI null, not "".
      return (nns==null?namespaceURI==null:nns.equals(namespaceURI))
         && (nln==null?localName==null:nln.equals(localName));
   }

    public String getNodePath(Node n) {
       switch(n.getNodeType()) {
          case Node.ELEMENT_NODE:
             return getNodePath(n.getParentNode())+"/"+n.getNodeName();
          case Node.ATTRIBUTE_NODE:
             return getNodePath(((Attr) n).getOwnerElement())+"/@"+n.getNodeName();
          case Node.TEXT_NODE:
          case Node.CDATA_SECTION_NODE:
             return getNodePath(n.getParentNode())+"/"+"text()";
          case Node.DOCUMENT_NODE:
          case Node.DOCUMENT_FRAGMENT_NODE:
             return "";
          default:
             throw new IllegalArgumentException();
       }
    }

    /**
     * Appends text and CDATA content depth-first in document order. Other nodes contribute only
     * through their children, so comments and processing instructions add nothing.
     */
    private static void collectText(Node node,StringBuffer sb) {
       switch(node.getNodeType()) {
          case Node.TEXT_NODE:
          case Node.CDATA_SECTION_NODE:
             sb.append(node.getNodeValue());
             break;
          default:
             for(node=node.getFirstChild(); node!=null; node=node.getNextSibling()) {
                collectText(node,sb);
             }
       }

    }

    public String stringValueOfNode(Node node) {
       // A null node gives "" rather than null.
       if(node==null)
          return "";
       switch(node.getNodeType()) {
          case Node.ELEMENT_NODE:
          case Node.DOCUMENT_NODE:
          case Node.DOCUMENT_FRAGMENT_NODE:
             StringBuffer sb=new StringBuffer();
             collectText(node,sb);
             return sb.toString();
          // Other nodes, such as attributes, return their own node value.
          default:
             return node.getNodeValue();
       }
    }

    /**
     * Maps each tab, line feed and carriage return to one space, so the length is unchanged, as in
     * whitespace "replace".
     */
    public String replaceWhiteSpace(String s) {
       StringBuffer sb=new StringBuffer(s.length());
       for(int i=0;i<s.length();i++) {
          char ch=s.charAt(i);
          switch(ch) {
             case 0x09:
             case 0x0A:
             case 0x0D:
                sb.append(' ');
                break;
             default:
                sb.append(ch);
                break;
          }
       }
       return sb.toString();
    }

    public String collapseWhiteSpace(String s) {
       StringBuffer sb=new StringBuffer(s.length());
       // Starting as if a space was just written drops leading whitespace, and each later run
       // writes a single space, e.g. " a \n b " becomes "a b".
       boolean gotSpace=true;
       for(int i=0;i<s.length();i++) {
          char ch=s.charAt(i);
          switch(ch) {
             case 0x09:
             case 0x0A:
             case 0x0D:
             case 0x20:
                if(!gotSpace) {
                   gotSpace=true;
                   sb.append(' ');
                }
                break;
             default:
                gotSpace=false;
                sb.append(ch);
                break;
          }
       }
       // A trailing run leaves one space at the end, which is removed here, and empty or
       // all-whitespace input gives "".
       if(gotSpace && sb.length()>0)
          sb.setLength(sb.length()-1);
       return sb.toString();
    }
}
