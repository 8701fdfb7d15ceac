/*
 * Builds an XML signature over chosen parts of a DOM document and signs it with a SigningKey. The
 * constructors turn a JCA private key into a SigningKey according to its key class, and can fill
 * KeyInfo with a public key, certificates, a given KeyInfo or a VerifyingKey hook. Callers add
 * XPath references and may switch to exclusive canonicalization before calling a sign method. Each
 * sign method resolves every reference on a shared write cursor, builds one Reference per target,
 * computes digests, canonicalizes SignedInfo, signs those bytes and writes the Signature element
 * out. The write cursor, reference list and signature object persist on the instance across calls.
 */
package com.fentelor.xmlsig;

import com.fentelor.c14n.elements.InclusiveNamespacesElement;
import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.domutil.elements.ElementExtension;
import com.fentelor.util.Debug;
import com.fentelor.xmlsig.elements.ObjectElement;
import com.fentelor.xmlsig.elements.Reference;
import com.fentelor.xmlsig.elements.Signature;
import com.fentelor.xmlsig.elements.SignedInfo;
import com.fentelor.xmlsig.elements.Transform;
import com.fentelor.xmlsig.elements.transforms.CanonicalizationTransform;
import com.fentelor.xmlsig.elements.transforms.EnvelopedTransform;
import com.fentelor.xmlsig.elements.transforms.ExclusiveC14nTransform;
import com.fentelor.xpath.XPath;
import com.fentelor.xpath.XPathException;

import java.io.PrintStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;

/**
 * This Signer constructs a signature FORMATTED object.
 * The Signer can be configured by calling the 'reference' methods,
 * to specify which subtrees of the input document should be signed.
 * The signature is compiled either in place using the signInPlace()
 * method, or in a new document using the sign() method.
 *
 */
public class Signer
{
	/**
	 * XPath objects kept in the order they were added; each becomes one Reference, and in sign()
	 * this order also sets the Object index used in its URI.
	 */
	private Vector refs = new Vector();
	/**
	 * Built lazily by createWriteCursor and reused once set, so the inPlace flag only matters
	 * before the first sign call on this instance.
	 */
	private DOMWriteCursor writeCursor = null;
	private Signature signature;
	private Document document;
	/**
	 * Null selects the inclusive CanonicalizationTransform for every Reference; non-null switches
	 * addC14nTransform to the exclusive transform with these prefixes.
	 */
	private List inclusivePrefixList = null;
	/**
	 * Set to true only by the signInPlace overloads and never reset; read by createWriteCursor and
	 * by sign() when placing the result.
	 */
	private boolean inPlace = false;

	/**
	 * Causes the Exclusive XML Canonicalizer
	 * to be used for the first transform, with embedded
	 * prefix list for the parameter.
	 *
	 * @param list a non-null list of String's, specifying name prefix's for
	 *             InclusiveNamespaces.
	 */
	public void useExclusiveCanonicalizer(List list)
	{
		if(list == null)
			throw new IllegalArgumentException("list cannot be null");
		if(Debug.getLevel() >= Debug.HIGH)
			Debug.out("using exclusive c14n, include prefix:" + list, Debug.HIGH);

		// The signature field is set by every constructor, so it is non-null here; SignedInfo is
		// switched to exclusive canonicalization as well as each later Reference.
		SignedInfo si = signature.getSignedInfo();
		si.useExclusiveCanonicalizer(list);
		// The prefixes are copied into a new Vector, so later changes to the caller's list do not
		// reach the transforms built by addC14nTransform.
		inclusivePrefixList = new Vector(list);
	}

	/**
	 * Constructs a Signer for using the supplied keys.
	 * Typically, the verificationKey is a public key.
	 * A <KeyInfo /> element will be inserted into the final
	 * signature as |KeyValue|, if <code>verificationKey</code>
	 * is non-null.
	 */
	public Signer(Document doc,
		PrivateKey signingKey,
		PublicKey verificationKey)
		throws
		InvalidKeyException,
		NoSuchAlgorithmException
	{
		create(doc, createSigningKey(signingKey), verificationKey);
	}

	/**
	 * Same as the three-argument PrivateKey constructor with no verification key, so no KeyValue
	 * is added to KeyInfo.
	 */
	public Signer(Document doc,
		PrivateKey signingKey)
		throws
		InvalidKeyException,
		NoSuchAlgorithmException
	{
		create(doc, createSigningKey(signingKey));
	}

	/**
	 * Constructs a Signer for using the supplied key.
	 */
	public Signer(Document doc,
		SigningKey signingKey)
		throws
		InvalidKeyException,
		NoSuchAlgorithmException
	{
		create(doc, signingKey);
	}

	/**
	 * Constructs a Signer with separate signing and verification keys.
	 * The verifying key writes its own KeyInfo content.
	 */
	public Signer(Document doc,
		SigningKey signingKey,
		VerifyingKey verifyingKey)
		throws
		InvalidKeyException,
		NoSuchAlgorithmException
	{
		create(doc, signingKey, verifyingKey);
	}

	/**
	 * Creates a Signer with the signing key and an array of
	 * X509 certificates.
	 * <p/>
	 * If <code>certificateChain</code> or its first entry is null,
	 * an IllegalArgumentException is thrown.
	 */
	public Signer(Document doc,
		PrivateKey signingKey,
		X509Certificate[] certificateChain)
		throws
		InvalidKeyException,
		NoSuchAlgorithmException,
		CertificateException
	{
		// Only the first entry is checked for null; the remaining entries are passed to KeyInfo as
		// given.
		if(certificateChain == null || certificateChain[0] == null)
			throw new IllegalArgumentException("certificate chain cannot be null");

		create(doc, createSigningKey(signingKey));
		// Must follow create, because setCertificateChain reads the signature object that create
		// builds.
		setCertificateChain(certificateChain);
	}

	/**
	 * Creates a Signer with the signing key and a single
	 * X509 certificate.
	 */
	public Signer(Document doc,
		PrivateKey signingKey,
		X509Certificate cert)
		throws
		InvalidKeyException,
		NoSuchAlgorithmException,
		CertificateException
	{
		if(cert == null)
			throw new IllegalArgumentException("certificate cannot be null");

		create(doc, createSigningKey(signingKey));
		setCertificate(cert);
	}

	/**
	 * A null keyInfo leaves the signature's default KeyInfo in place, because setKeyInfo ignores
	 * null.
	 */
	public Signer(Document doc,
		SigningKey signingKey,
		KeyInfo keyInfo)
		throws
		InvalidKeyException,
		NoSuchAlgorithmException,
		CertificateException
	{
		create(doc, signingKey);
		setKeyInfo(keyInfo);
	}

	public Signer(Document doc,
		PrivateKey signingKey,
		KeyInfo keyInfo)
		throws
		InvalidKeyException,
		NoSuchAlgorithmException,
		CertificateException
	{
		create(doc, createSigningKey(signingKey));
		setKeyInfo(keyInfo);
	}

	private void create(Document doc,
		SigningKey signingKey)
		throws
		InvalidKeyException,
		NoSuchAlgorithmException
	{
		// The cast picks the PublicKey overload over the VerifyingKey one; a bare null would match
		// both and not compile.
		create(doc, signingKey, (PublicKey)null);
	}

	private void create(Document doc,
		SigningKey signingKey,
		PublicKey verificationKey)
		throws
		InvalidKeyException,
		NoSuchAlgorithmException
	{
		createSignature(doc, signingKey);
		if(verificationKey != null)
		{
			com.fentelor.xmlsig.elements.KeyInfo keyInfo = signature.getKeyInfo();
			keyInfo.addKeyValue(verificationKey);
		}
	}

	private void createWriteCursor()
	{
		// Makes repeated sign calls reuse the same cursor, including any signature already written
		// into it.
		if(writeCursor != null)
			return;

		int debugLevel = Debug.getLevel();
		if(inPlace)
		{
			if(debugLevel >= Debug.ALL)
				Debug.out("signing in place", Debug.ALL);

			// In place, the cursor writes straight into the caller's Document, so every later edit
			// shows up there.
			writeCursor = new DOMWriteCursor(document);
		}
		else
		{
			if(debugLevel >= Debug.ALL)
				Debug.out("signing new document", Debug.ALL);

			// Otherwise the input is copied under a fresh write cursor, so later edits land in
			// that copy.
			DOMCursor foo = new DOMCursor(document);
			writeCursor = new DOMWriteCursor();
			writeCursor.copyUnder(foo);
		}
	}

	private void create(Document doc,
		final SigningKey signingKey,
		final VerifyingKey verifyingKey)
		throws
		InvalidKeyException,
		NoSuchAlgorithmException
	{
		createSignature(doc, signingKey);
		if(verifyingKey != null)
		{
			com.fentelor.xmlsig.elements.KeyInfo keyInfo = signature.getKeyInfo();
			// toXml hands the current KeyInfo element to the VerifyingKey to fill; fromXml returns
			// null, so this extension gives no parsing.
			keyInfo.setExtension
			(
				new ElementExtension()
				{
					public void toXml(DOMWriteCursor c)
					{
						verifyingKey.writeKeyInfo(c.getElement());
					}

					public ElementExtension fromXml(DOMCursor cursor)
					{
						return null;
					}
				}
			);
		}
	}

	private void createSignature(Document doc,
		SigningKey signingKey)
		throws
		InvalidKeyException,
		NoSuchAlgorithmException
	{
		if(doc == null)
			throw new IllegalArgumentException("document cannot be null");

		// The document is stored before the key is checked; a null key still throws
		// IllegalArgumentException.
		document = doc;
		if(signingKey == null)
			throw new IllegalArgumentException("signing key cannot be null");

		signature = new Signature();
		signature.setSigningKey(signingKey);
	}

	private SigningKey createSigningKey(PrivateKey key)
	throws InvalidKeyException
	{
		SigningKey sigKey;
		// A null key fails every instanceof test and is rejected as "unknown signing key type".
		// Unlike SigningKeyFactory, unrecognized keys throw here and hardware keys are accepted.
		if(key instanceof RSAPrivateKey)
			sigKey = new RSASigningKey(key);
		else if(key instanceof DSAPrivateKey)
			sigKey = new DSASigningKey(key);
		else if(key instanceof HardwarePrivateKey)
			sigKey = new HardwareSigningKey(key);
		else
			throw new IllegalArgumentException("unknown signing key type");

		return(sigKey);
	}

	private void checkXPathExpression(XPath xpath)
		throws
		XPathException
	{
		// Rejects an empty expression, any use of here(), and expressions that start with "..".
		// For example, "../a" is refused but "a/../b" passes this test.
		String s = xpath.getXPath();
		if("".equals(s))
			throw new XPathException("Empty XPath expression is not allowed");

		if(s.indexOf("here()") != -1)
		{
			throw new XPathException
				("'here()' function cannot be used. Expression '" + s + "' is illegal.");
		}

		if(s.startsWith(".."))
			throw new XPathException("Relative XPath expression '" + s + "' is not allowed");

		// A trial evaluation against the stored document from its root only turns evaluation
		// errors into XPathException; a match that finds nothing is not rejected here, so callers
		// check moveToXPath themselves.
		DOMCursor foo = new DOMCursor(document);
		try
		{
			foo.moveToXPath(xpath);
		}
		catch(IllegalArgumentException e)
		{
			throw(new XPathException(e.toString()));
		}
	}

	/**
	 * Controls the debugging level and output stream.
	 */
	public void setDebug(PrintStream out, int level)
	{
		// Both calls are static on Debug, so the setting is not tied to this Signer instance.
		Debug.setLevel(level);
		Debug.setPrintStream(out);
	}

	/**
	 * Adds a reference pattern.  All nodes matching this XPath
	 * expression will be signed.
	 */
	public void addReference(XPath xpath)
	{
		// Nothing is checked here; the expression is checked and resolved at sign time, and adding
		// the same expression twice produces two References.
		refs.addElement(xpath);
	}

	/**
	 * Set the certificate.  There is only one.
	 */
	private void setCertificate(X509Certificate certx509) throws CertificateException
	{
		if(certx509 == null)
			throw(new IllegalArgumentException("certificate cannot be null"));

		com.fentelor.xmlsig.elements.KeyInfo keyInfo = signature.getKeyInfo();
		keyInfo.addCertificate(certx509);
		keyInfo.explodeCertificate();
	}

	private void setKeyInfo(KeyInfo info) throws CertificateException
	{
		// Replaces the whole KeyInfo with one built from this package's KeyInfo type, dropping
		// anything earlier calls had added.
		if(info != null)
			signature.setKeyInfo(new com.fentelor.xmlsig.elements.KeyInfo(info));
	}

	/**
	 * Set the certificate chain.
	 */
	private void setCertificateChain(X509Certificate[] certchain) throws CertificateException
	{
		if(certchain == null)
			throw(new IllegalArgumentException("chain cannot be null"));

		if(certchain[0] == null)
			throw(new IllegalArgumentException("certificate cannot be null"));

		com.fentelor.xmlsig.elements.KeyInfo keyInfo = signature.getKeyInfo();
		keyInfo.addCertificateChain(certchain);
		keyInfo.explodeCertificate();
	}

	/**
	 * this method adds the configured canonicalization
	 * transform to the reference prototype.
	 * <p/>
	 * The configured transform will be the CanonicalizationTransform,
	 * unless the useExclusiveCanonicalizer(...) method has been called, which
	 * will cause ExclusiveC14nTransform and InclusiveNamespaces extensions
	 * to be used instead.
	 */
	private void addC14nTransform(Reference r)
	{
		// Each Reference gets its own transform and InclusiveNamespaces instances, all built from
		// the same stored prefix list.
		if(inclusivePrefixList != null)
		{
			ElementExtension elemExt = new InclusiveNamespacesElement(inclusivePrefixList);
			Transform t = new ExclusiveC14nTransform();
			t.setExtension(elemExt);
			r.addTransform(t);
		}
		else
			r.addTransform(new CanonicalizationTransform());
	}

	/**
	 * signs the document in place, modifying it directly.
	 */
	public void signInPlace()
	throws
		SignatureException,
		InvalidKeyException,
		NoSuchAlgorithmException,
		XPathException
	{
		// createWriteCursor reads this flag only if no cursor exists yet, so it has no effect
		// after an earlier sign call.
		inPlace = true;
		sign();
	}

	/**
	 * signs the document, using the addReference() call to
	 * configure the document section(s) which are to be signed.
	 * The document section(s) are wrapped in individual
	 * &lt;Object&gt; elements, but the object is then used by 
	 * a Reference, and covered by the signature message. 
	 */
	public Document sign()
	throws
		SignatureException,
		InvalidKeyException,
		NoSuchAlgorithmException,
		XPathException
	{
		// Timing is gathered only when the debug level is at least HIGH; otherwise every time
		// value stays zero.
		long startTime = 0;
		int debugLevel = Debug.getLevel();
		boolean doTimes = debugLevel >= Debug.HIGH;
		if(doTimes)
			startTime = System.currentTimeMillis();

		createWriteCursor();

		int size = refs.size();
		if(size == 0)
		{
			// sign the root element
			XPath xpath = new XPath("/*");
			addReference(xpath);
		}

		// before canonicalization, place all XML nodes under "Object"
		// elements.  These could reside anywhere in the document tree.
		Vector targets = new Vector();

		// for each path that the caller wishes to digest, grab a cursor
		size = refs.size();
		for(int i=0; i < size; i++)
		{
			// grab next expression
			XPath xpath = (XPath)refs.elementAt(i);
			// Every expression is checked and resolved before any Reference is built, so one bad
			// expression aborts signing with SignedInfo untouched.
			checkXPathExpression(xpath);

			// grab element represented by xpath
			DOMCursor c = writeCursor.cloneCursor();
			// The clone starts wherever writeCursor currently stands; this method does not move it
			// to the top first.
			boolean moved = c.moveToXPath(xpath);
			if(!moved)
			{
				throw(new XPathException("XPath expression '" +
					xpath.getXPath() +
					"'" + " evaluates to nothing"));
			}

			targets.add(c);
		}

		SignedInfo signedInfo = signature.getSignedInfo();
		// The loop counter starts at 1 because XPointer positions are 1-based: with two targets,
		// the first is referenced as Object[1] and the second as Object[2], matching the order in
		// which the Objects are added from the references.
		Enumeration enumeration = targets.elements();

		// this generates "#xpointer(/ds:Signature/ds:Object[1])"
		// or "#xpointer(/ds:Signature/ds:Object[2])", etc.
		for(int i=1; enumeration.hasMoreElements(); i++)
		{
			DOMCursor c = (DOMCursor)enumeration.nextElement();

			Reference r = new Reference();

			addC14nTransform(r);

			//
			// digest the Object(s)
			ObjectElement o = new ObjectElement();
			o.setElementCursor(c);
			r.setUri("#xpointer(/ds:Signature/ds:Object[" + i + "])");
			r.setTarget(o);
			signedInfo.addReference(r);
		}

		// The Object elements are built from the references' targets before digests are computed,
		// so the digests cover the content as wrapped.
		signature.addObjectsFromReferences(signedInfo.getReferences());

		signedInfo.calculateReferences();
		// The canonical SignedInfo bytes are what the key signs, so the references must be
		// digested first.
		byte[] canon = signedInfo.canonicalize();

		SigningKey signingKey = signature.getSigningKey();
		byte[] bsig = signingKey.signData(canon);
		this.signature.setSignatureValue(bsig);

		if(debugLevel >= Debug.ALL)
			Debug.out("sign=" + this.signature, Debug.ALL);

		// format the signature with these values
		DOMWriteCursor tempCursor = new DOMWriteCursor();
		long t = 0;
		if(doTimes)
			t = System.currentTimeMillis();

		signature.toXml(tempCursor);

		long toXmlTime = 0;
		long copyTime = 0;
		if(doTimes)
		{
			toXmlTime = (System.currentTimeMillis() - t);
			t = System.currentTimeMillis();
		}

		// In place, the content at the top of the caller's document is removed and replaced with
		// the serialized signature, which now holds the signed nodes inside its Objects.
		if(inPlace)
		{
			writeCursor.moveToTop();
			writeCursor.remove();
			// Not in place, the separate tree built by toXml becomes the write cursor, and the
			// copy from createWriteCursor is dropped.
			writeCursor.copyUnder(tempCursor);
		}
		else
			writeCursor = tempCursor;

		long elapsedTime = 0;
		if(doTimes)
		{
			copyTime = (System.currentTimeMillis() - t);
			elapsedTime = (System.currentTimeMillis() - startTime);
			Debug.out("Time to sign: " + elapsedTime + " ms, of which toXml: " + toXmlTime +
				" copy: " + copyTime, Debug.HIGH);
		}

		// Returns the caller's Document when signing in place, otherwise the new signature
		// document.
		return(writeCursor.getDocument());
	}

	/**
	 * Shorthand for sign(xpath, false): the signature is placed as a child of the selected node.
	 */
	public Document sign(XPath xpath)
	throws
		SignatureException,
		InvalidKeyException,
		NoSuchAlgorithmException,
		XPathException
	{
		return(sign(xpath, false));
	}

	/**
	 * In place signing for single <code>xpath</code>.
	 *
	 * @param xpath single element to be signed.
	 */
	public void signInPlace(XPath xpath)
	throws
		SignatureException,
		InvalidKeyException,
		NoSuchAlgorithmException,
		XPathException
	{
		// Identical to signInPlace(xpath, false).
		inPlace = true;
		sign(xpath, false);
	}

	/**
	 * In place signing for single <code>xpath</code>.
	 *
	 * @param xpath single element to be signed.
	 */
	public void signInPlace(XPath xpath, boolean insertBefore)
	throws
		SignatureException,
		InvalidKeyException,
		NoSuchAlgorithmException,
		XPathException
	{
		inPlace = true;
		sign(xpath, insertBefore);
	}

	/**
	 * produces a new signature message, signing
	 * the elements indicated by the added references.
	 * <p/>
	 * The new signature message is placed under the node selected by
	 * <code>reference</code>, or before it if <code>insertBefore</code>
	 * is true. If a signed target contains that node, then an Enveloped
	 * Signature transform will be included.
	 */
	public Document sign(XPath reference, boolean insertBefore)
	throws
		SignatureException,
		InvalidKeyException,
		NoSuchAlgorithmException,
		XPathException
	{
		// Timing is gathered only when the debug level is at least HIGH.
		long startTime = 0;
		int debugLevel = Debug.getLevel();
		boolean doTimes = debugLevel >= Debug.HIGH;
		if(doTimes)
			startTime = System.currentTimeMillis();

		createWriteCursor();

		// start from the top of the document
		writeCursor.moveToTop();

		// The cursor is first moved to the top, so the insertion XPath is always resolved from the
		// document root; if it matches nothing, signing stops before any Reference is built.
		checkXPathExpression(reference);
		boolean moved = writeCursor.moveToXPath(reference);
		if(!moved)
		{
			throw(new XPathException("XPath expression '" +
				reference.getXPath() +
				"'" + " evaluates to nothing"));
		}

		int size = refs.size();
		if(size == 0)
		{
			// sign the whole document
			XPath xpath = new XPath("/");
			// With no references, "/" signs the whole document, and the URI later becomes the
			// empty same-document reference.
			addReference(xpath);
		}

		Vector targets = new Vector();

		// remember which XPath produced each target cursor
		Map map = new Hashtable();

		// for each path that the caller wishes to digest, grab a cursor
		size = refs.size();
		// Each target is cloned from writeCursor while it stands on the insertion node, and the
		// map records which XPath produced each cursor so its URI can be recovered.
		for(int i=0; i < size; i++)
		{
			// grab next expression
			XPath xpath = (XPath)refs.elementAt(i);
			checkXPathExpression(xpath);

			// grab element represented by xpath
			DOMCursor c = writeCursor.cloneCursor();

			boolean foo = c.moveToXPath(xpath);

			if(!foo)
			{
				throw(new XPathException("XPath expression '" +
					xpath.getXPath() +
					"'" + " evaluates to nothing"));
			}

			targets.add(c);
			map.put(c, xpath);
		}

		SignedInfo signedInfo = signature.getSignedInfo();
		Enumeration enumeration = targets.elements();
		while(enumeration.hasMoreElements())
		{
			DOMCursor c = (DOMCursor)enumeration.nextElement();

			Reference r = new Reference();

			// if the target contains the place where the signature
			// is inserted, then add the EnvelopedSignature transform
			if(c.contains(writeCursor))
			{
				// The enveloped transform is added before canonicalization, so the signature
				// placed inside this target is removed before the digest is computed.
				if(debugLevel >= Debug.HIGH)
					Debug.out("Adding enveloped transform", Debug.HIGH);

				r.addTransform(new EnvelopedTransform());
			}

			addC14nTransform(r);

			r.setTarget(c);

			// now grab the xpath expression that was used to 
			// get to this target document
			XPath xpath = (XPath)map.get(c);

			// convert XPath into a URI for the Reference
			String foo = xpath.getXPath();
			// Example: the expression "/" maps to the URI "", while any other expression is turned
			// into an XPointer URI by toXPointer.
			if("/".equals(foo))
			{
				foo = "";
			}
			else
			{
				// translate XPath expression to a URI ref, using XPointer.
				foo = xpath.toXPointer();
			}
			r.setUri(foo);
			signedInfo.addReference(r);
		}

		// after adding the References...
		signedInfo.calculateReferences();

		// before canonicalizing the Signature,
		// deep copy the supplied document
		// and add a newly made node "temp" under it
		DOMWriteCursor foo = new DOMWriteCursor();
		// SignedInfo is canonicalized with a throwaway "temp" element as its context; that element
		// sits under a separate cursor holding a copy, so the target document gets no extra node.
		DOMCursor context = writeCursor.cloneCursor();
		if(insertBefore)
			context.moveToXPath(new XPath(".."));
		foo.copyUnder(context);
		foo = foo.addUnder(null, null, "temp");

		// canonicalize the SignedInfo, with "temp" as the canonicalization
		// target
		byte[] canon = signedInfo.canonicalize(foo);

		// The bytes are decoded with the platform default charset, for debug output only.
		if(debugLevel >= Debug.HIGH)
			Debug.out("canonical form = " + new String(canon), Debug.HIGH);

		SigningKey signingKey = signature.getSigningKey();
		byte[] bsig = signingKey.signData(canon);
		signature.setSignatureValue(bsig);

		if(debugLevel >= Debug.ALL)
			Debug.out("sign=" + this.signature, Debug.ALL);

		DOMWriteCursor wc = new DOMWriteCursor();
		long t = 0;
		if(doTimes)
			t = System.currentTimeMillis();

		signature.toXml(wc);

		long toXmlTime = 0;
		if(doTimes)
			toXmlTime = (System.currentTimeMillis() - t);

		if(insertBefore)
			writeCursor.copyBefore(wc);
		else
			writeCursor.copyUnder(wc);

		// Either way the signature is copied in after its value is set: before the selected node
		// as a sibling, or under it as its child.
		if(doTimes)
		{
			long elapsedTime = (System.currentTimeMillis() - startTime);
			Debug.out("Time to sign: " + elapsedTime + " ms, of which toXml: " + toXmlTime, Debug.HIGH);
		}

		// Returns the document behind writeCursor: the caller's own when in place, otherwise the
		// copy made by createWriteCursor.
		return(writeCursor.getDocument());
	}
}
