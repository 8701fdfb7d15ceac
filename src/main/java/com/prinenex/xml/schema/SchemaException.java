/*
 * A runtime exception that carries a message-bundle key (the rule) and an array of substitution
 * values, and builds its text lazily. getMessage looks up the rule's pattern, and for a dotted
 * rule it first looks up the pattern of the part before the first dot. It formats them with the
 * substitution values after turning DOM nodes and schema components into readable names. The text
 * is built on the first call and cached for later calls.
 */
package com.prinenex.xml.schema;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.w3c.dom.Node;

public class SchemaException extends RuntimeException {

	/**
	 * Bundle key for the message; never null after construction, because a null argument becomes
	 * the literal key "null".
	 */
	private String                  rule;
        /**
         * Substitution values for the message patterns; may be null, in which case the patterns
         * are formatted with no arguments.
         */
        private Object []                subst;
        /**
         * Lazily built message text, null until getMessage first completes.
         */
        private String                  message;

        

	// Resource bundle containing internationalized error messages.
	// Error messages are of the form rule: message.
	private static ResourceBundle  msgs = ResourceBundle.getBundle
                ("com/prinenex/xml/schema/SchemaExceptions");
        private static DOMOperations ops = new DOMOperations();

        public SchemaException(String rule, Object[] subst) {
                super();
                if (rule == null)
                        rule = "null";
                this.rule = rule;
                this.subst = subst;
                this.message = null;
        }
        public SchemaException() {
                this((String)null,(Object[])null);
        }
	public SchemaException(String rule) {
                this(rule,(Object[])null);
        }
        
        public String getRule() {
                return rule;
        } 
	/**
	 * Returns a shallow copy of the array, so callers cannot replace the stored values, or null
	 * when none were given.
	 */
	public Object[] getSubst() {
	    try {
                if (subst == null)
                        return null;
                return subst.clone();
	    } catch (Throwable t) {
	    	throw sneakyThrow(t); 
	    }	
        }
        public String getMessage() {

                // Checked again inside the lock so that two threads racing here build the text
                // only once.
                if (message == null) {
                synchronized (this) {
                        if (message == null) {
                                StringBuffer sb = new StringBuffer();
                                Object[] s1 = null;
                                // Nodes are shown by node name and schema components as
                                // namespaceURI:localName; any other value passes to MessageFormat
                                // unchanged.
                                if (subst != null) {
                                        s1 = new Object[subst.length];
                                        for (int i = 0; i < subst.length; i++) {
      							if (subst[i] instanceof Node) {
                                                        s1[i] = ((Node)subst[i]).getNodeName();
      							} else if (subst[i] instanceof SchemaComponent) {
								SchemaComponent sc = (SchemaComponent) subst[i];
								s1[i] = sc.getNamespaceURI() + ":" + sc.getLocalName();
      							} else {
                                                        s1[i] = subst[i];
                                                }
                                        }
                                }
                                // A dotted rule such as "a.b" is rendered as the pattern for "a",
                                // then ": ", then the pattern for "a.b", both formatted with the
                                // same values.
                                int dotPos = rule.indexOf('.'); 
                                if (dotPos != -1) {
                                        String baserule = rule.substring(0,dotPos);
                                        String basepat = msgs.getString(baserule);
                                        if (basepat != null) {
                                                new MessageFormat(basepat).format(s1,sb,null);
                                                sb.append(": ");
                                        }
                                }
                                String pat = msgs.getString(rule);
                                if (pat != null) {
                                        new MessageFormat(pat).format(s1,sb,null);
                                }
                                message = sb.toString();
                        }
                }
                }
                return message;
        }

        // rethrows the given throwable unchanged, without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
        }
   
}
