/*
 * Holds the values of a DSAKeyValue element as Base64 strings and converts them in three
 * directions: from a JCA DSA public or private key, to and from XML child elements, and back to
 * JCA keys through a KeyFactory. Every field is optional; toXml writes and fromXml reads only the
 * children present, and each key generator decodes just the fields it needs. Numbers are kept as
 * unsigned big-endian bytes, with fix2Complement removing the sign byte that BigInteger adds.
 */
package com.fentelor.xmlsig.elements;

import com.fentelor.datatypes.Base64;
import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.domutil.elements.ElementImpl;
import com.fentelor.util.Namespaces;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;

public class DSAKeyValue extends ElementImpl {
    protected static String name   = "DSAKeyValue";
    protected static String prefix = Namespaces.XMLSIG.getPrefix();
    protected static String uri    = Namespaces.XMLSIG.getUri();
    protected static String[] ns   = { prefix, uri };
    private static boolean DEBUG = false;

    /**
     * Each field is Base64 text of an unsigned big-endian integer, or null when absent; j, seed
     * and pGenCounter are carried through XML but never used to build a key.
     */
    private String p         = null;
    private String q         = null;
    private String j         = null;
    private String g         = null;
    private String y         = null;
    private String x         = null;
    private String seed      = null;
    private String pGenCounter = null;

    /**
     * The parameter order puts x last, unlike the field order; fromXml passes its values in this
     * same order.
     */
    private DSAKeyValue(String p,
                        String q,
                        String j,
                        String g,
                        String y,
                        String seed,
                        String pGenCounter,
                        String x) {
        this.p = p;
        this.q = q;
        this.j = j;
        this.g = g;
        this.y = y;
        this.x = x;
        this.seed = seed;
        this.pGenCounter = pGenCounter;
    }

    /**
     * An IllegalArgumentException from placeCursor is taken to mean no DSAKeyValue element is
     * there; any other exception propagates.
     */
    public static boolean isAnElementIn(DOMCursor cursor) {
        try {
            placeCursor(cursor, name, prefix, uri, ns);
            return true;
        }
        catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * BigInteger.toByteArray adds a leading 0x00 when the top bit of a positive value is set, and
     * this drops one such byte; e.g. 255 gives {0x00, 0xFF} and becomes {0xFF}, while 127 gives
     * {0x7F} and is unchanged. A value of zero, {0x00}, becomes an empty array.
     */
    private byte [] fix2Complement(byte[] bytes) {
        // check if we are 2 complement
        if (bytes[0] == 0) {
       		byte[] x = new byte[bytes.length - 1];
	        System.arraycopy(bytes, 1, x, 0, bytes.length - 1);
            return x;
        }
        else {
            return bytes;
        }
    }

    public DSAPublicKey generateDsaPublicKey()
	throws NoSuchAlgorithmException, InvalidKeySpecException
    {
        // Decoding with signum 1 reads the bytes as unsigned, so a leading zero byte changes
        // nothing; y, p, q and g must all be set for this call.
        BigInteger Y = new BigInteger(1, fix2Complement(Base64.decode(y)));
        BigInteger P = new BigInteger(1, fix2Complement(Base64.decode(p)));
        BigInteger Q = new BigInteger(1, fix2Complement(Base64.decode(q)));
        BigInteger G = new BigInteger(1, fix2Complement(Base64.decode(g)));

        // The key is rebuilt from the four numbers through the provider's DSA KeyFactory, so an
        // invalid combination surfaces as InvalidKeySpecException.
        KeyFactory dsaKeyFactory = KeyFactory.getInstance("dsa");
        DSAPublicKeySpec kspec = new DSAPublicKeySpec(Y, P, Q, G);

        return (DSAPublicKey) dsaKeyFactory.generatePublic(kspec);
    }
    
    public DSAPrivateKey generateDsaPrivateKey()
	throws NoSuchAlgorithmException, InvalidKeySpecException
    {
        // Same decoding as the public key, with the private value x in place of y.
        BigInteger X = new BigInteger(1, fix2Complement(Base64.decode(x)));
        BigInteger P = new BigInteger(1, fix2Complement(Base64.decode(p)));
        BigInteger Q = new BigInteger(1, fix2Complement(Base64.decode(q)));
        BigInteger G = new BigInteger(1, fix2Complement(Base64.decode(g)));

        KeyFactory dsaKeyFactory = KeyFactory.getInstance("dsa");
        DSAPrivateKeySpec kspec = new DSAPrivateKeySpec(X, P, Q, G);

        return (DSAPrivateKey) dsaKeyFactory.generatePrivate(kspec);
    }    

    /**
     * Fills only g, p, q and y; j, x, seed and pGenCounter stay null and are omitted by toXml.
     */
    public DSAKeyValue (DSAPublicKey key) {
        DSAParams params = key.getParams();

        byte [] bytes = params.getG().toByteArray();
        bytes = fix2Complement(bytes);
        this.g = Base64.encode(bytes);

        bytes = params.getP().toByteArray();
        bytes = fix2Complement (bytes);
        this.p = Base64.encode(bytes);

        bytes = params.getQ().toByteArray();
        bytes = fix2Complement (bytes);
        this.q = Base64.encode(bytes);

        bytes = key.getY().toByteArray();
        bytes = fix2Complement (bytes);
        this.y = Base64.encode(bytes);
    }

    /**
     * Fills g, p, q and the private value x, leaving y, j, seed and pGenCounter null.
     */
    public DSAKeyValue (DSAPrivateKey key) {
        DSAParams params = key.getParams();

        byte [] bytes = params.getG().toByteArray();
        bytes = fix2Complement(bytes);
        this.g = Base64.encode(bytes);

        bytes = params.getP().toByteArray();
        bytes = fix2Complement (bytes);
        this.p = Base64.encode(bytes);

        bytes = params.getQ().toByteArray();
        bytes = fix2Complement (bytes);
        this.q = Base64.encode(bytes);

        bytes = key.getX().toByteArray();
        bytes = fix2Complement (bytes);
        this.x = Base64.encode(bytes);
    }

    public String toString() {
	// Lists only the non-null fields, in the same order toXml writes them.
	String s = "[DSAKeyValue";
        if (p != null) {
           s += " p=" + p;
        }
        if (q != null) {
           s += " q=" + q;
        }
        if (j != null) {
           s += " j=" + j;
        }
        if (g != null) {
           s += " g=" + g;
        }
        if (y != null) {
           s += " y=" + y;
        }
        if (x != null) {
           s += " x=" + x;
        }
        if (seed != null) {
           s += " seed=" + seed;
        }
        if (pGenCounter != null) {
           s += " pGenCounter=" + pGenCounter;
        }
	return s + "]";
    }

    public void toXml(DOMWriteCursor wc) {
        // Children are appended in the fixed order P, Q, J, G, Y, X, Seed, PgenCounter, each only
        // when its field is set.
        wc = wc.addUnder(uri, prefix, name);

        DOMWriteCursor c;

        if (p != null) {
            c = wc.addUnder(uri, prefix, "P");
            c.setText(p);
        }
        if (q != null) {
            c = wc.addUnder(uri, prefix, "Q");
            c.setText(q);
        }
        if (j != null) {
            c = wc.addUnder(uri, prefix, "J");
            c.setText(j);
        }
        if (g != null) {
            c = wc.addUnder(uri, prefix, "G");
            c.setText(g);
        }
        if (y != null) {
            c = wc.addUnder(uri, prefix, "Y");
            c.setText(y);
        }
        if (x != null) {
            c = wc.addUnder(uri, prefix, "X");
            c.setText(x);
        }
        if (seed != null) {
            c = wc.addUnder(uri, prefix, "Seed");
            c.setText(seed);
        }
        if (pGenCounter != null) {
            c = wc.addUnder(uri, prefix, "PgenCounter");
            c.setText(pGenCounter);
        }
    }

    public static DSAKeyValue fromXml(DOMCursor cursor) {
        DOMCursor cc = placeCursor(cursor, name, prefix, uri, ns);

        String p = null;
        String q = null;
        String j = null;
        String g = null;
        String y = null;
        String x = null;
        String seed = null;
        String pGenCounter = null;

        // Each child is looked up from a fresh clone of cc, so a missing or reordered child does
        // not affect the others; absent ones stay null.
        DOMCursor c = cc.cloneCursor();
        if (c.moveToChild(uri, "P")) {
            p = c.getText();
        }
        c = cc.cloneCursor();
        if (c.moveToChild(uri, "Q")) {
            q = c.getText();
        }
        c = cc.cloneCursor();
        if (c.moveToChild(uri, "J")) {
            j = c.getText();
        }
        c = cc.cloneCursor();
        if (c.moveToChild(uri, "G")) {
            g = c.getText();
        }
        c = cc.cloneCursor();
        if (c.moveToChild(uri, "Y")) {
            y = c.getText();
        }
        c = cc.cloneCursor();
        if (c.moveToChild(uri, "X")) {
            x = c.getText();
        }
        c = cc.cloneCursor();
        if (c.moveToChild(uri, "Seed")) {
            seed = c.getText();
        }
        c = cc.cloneCursor();
        if (c.moveToChild(uri, "PgenCounter")) {
            pGenCounter = c.getText();
        }

        return new DSAKeyValue(p, q, j, g, y, seed, pGenCounter, x);
    }
}
