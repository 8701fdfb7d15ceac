/*
 * Computes SHA-1 digests of byte arrays and reuses MessageDigest engines kept on a shared stack.
 * getDigest takes an idle engine, or builds one when the stack is empty, hashes the whole input
 * and then pushes the engine back for later calls.
 */
package com.fentelor.digsig.ops;

import java.security.MessageDigest;
import java.util.EmptyStackException;
import java.util.Stack;

public class XSHA1Digest extends XDigest {  
    public static final String NAME = "SHA1";
    public static final String NAMESPACE_URI =
        "http://www.w3.org/2000/09/xmldsig#sha1";
    public static final String[] COMPAT_NAMESPACE_URIs =
        new String[]{
            "http://www.w3.org/2000/03/xmldsig#sha1",
            "http://www.w3.org/2000/02/xmldsig#sha1"
        };

    // rember engines for reuse
    private Stack sha1_engines = new Stack(); 

    public String getName() { 
        return NAME;
    } 

    public String getNamespaceURI() {
        return NAMESPACE_URI;
    }

    public  String[] getCompatibleNamespaceURIs() {
        return COMPAT_NAMESPACE_URIs;
    }

    public byte[] getDigest(byte data[]) {
        try {
            MessageDigest md=null;
            try {
                md=(MessageDigest)sha1_engines.pop();
            } catch (EmptyStackException ese) {
                // An empty stack means no engine is idle, so a new one is created and the pool
                // grows to match the calls that overlap.
                md=MessageDigest.getInstance("SHA1");
            }
            md.reset();
            md.update(data);
            byte ret[] = md.digest();
            // An engine returns to the pool only after a digest succeeds.
            sha1_engines.push(md);
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("SHA1 digest failed", e);
        }
    }

}
