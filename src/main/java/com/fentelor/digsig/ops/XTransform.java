package com.fentelor.digsig.ops;

import java.security.NoSuchAlgorithmException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class XTransform extends XAlgorithm {    
    //Installed transforms

    private static final String[] transform_algorithms =
        new String[]{
            "com.fentelor.digsig.ops.XPathTransform",
            "com.fentelor.digsig.ops.XEnvelopedTransform"
        };

      static {
          for(int i = 0; i < transform_algorithms.length; i++) {
              try {
                  Class c = Class.forName(transform_algorithms[i]);
                  XTransform transform = (XTransform)c.newInstance();
                  addXAlgorithm(transform);
              } catch (Exception e) {
                  e.printStackTrace();
              }
          }
      }
  
    /**
     * Transform a node using this XTransform.
     * @param node the node
     * @return the result of the transform.
     */
    public abstract Node transform(Node node);

    /**
     * Bind this XTranform to a Element.
     * @param elem a Transform Element.
     */
    public abstract void bindElement(Element elem)
        throws InvalidAlgorithmException;
		
    /**
     * Create a DOM element which represents this transform.
     * @param doc the context document.  Used as the "factory"
     * for creating DOM nodes.
     * @return the element that is the transform element.  This
     * should include xmlns: declarations that are used in the
     * the transform element.
     */
    public abstract Element makeElement(Document doc);

    public static final XTransform getXTransform(String uri) 
        throws NoSuchAlgorithmException {
        XAlgorithm alg = getXAlgorithm(uri);
        if (alg == null) throw new NoSuchAlgorithmException(uri);
        if (!(alg instanceof XTransform)) {
            throw new NoSuchAlgorithmException(uri + " is not of type XTransform");
        }
        return (XTransform)alg;
    }

}
