/*
 * Starts the HardwareSigningBox class from the stubs package on a loopback port in a daemon thread
 * and waits until the box writes the public key file that the tests read. One test signs a parsed
 * document with a HardwarePrivateKey whose hardware URL points at the box, then reparses the
 * published result and verifies it with that key. The other test asks the box for key indexes by
 * key name and checks the error reported for an index it does not have.
 */
package com.fentelor.digsig.keys;

import static org.junit.Assert.*;

import com.fentelor.resource.ResourceFactory;
import com.fentelor.resource.XMLResource;
import com.fentelor.xmlsig.HardwarePrivateKey;
import com.fentelor.xmlsig.Signer;
import com.fentelor.xmlsig.Verifier;
import com.fentelor.xpath.XPath;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/** Signs through the stand-in signing box (stubs.HardwareSigningBox), started here on loopback. */
public class HardwareKeyTest {
    static int port;
    static PublicKey boxKey;

    @BeforeClass
    public static void startBox() throws Exception {
        // Port 0 picks a free port; the socket is closed at once so the box can bind the same
        // number.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        File out = Files.createTempDirectory("box").toFile();
        Thread box = new Thread(() -> {
            // The box is given the port and the directory it writes its key files to.
            try { stubs.HardwareSigningBox.main(new String[] {"" + port, out.getPath()}); } catch (Exception e) { }
        });
        box.setDaemon(true);
        box.start();
        // Polls every 100 ms, at most 100 times, until box1-key2.pub exists and parses as an X.509
        // RSA public key; a missing or half-written file throws, and the loop tries again.
        for (int i = 0; boxKey == null && i < 100; i++) {
            Thread.sleep(100);
            try {
                byte[] der = Files.readAllBytes(new File(out, "box1-key2.pub").toPath());
                boxKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
            } catch (Exception notYet) { }
        }
    }

    @Test
    public void signerWithHardwareKeyVerifiesWithTheBoxKey() throws Exception {
        XMLResource xml = ResourceFactory.getXMLResource();
        Document d = xml.parseXML(new StringReader("<doc><a>one</a></doc>"));
        Signer s = new Signer(d, new HardwarePrivateKey(new URL("hardware://127.0.0.1:" + port + "/1=2")));
        StringWriter w = new StringWriter();
        xml.publish(s.sign(new XPath("/")), w);
        Verifier v = new Verifier(xml.parseXML(new StringReader(w.toString())),
            new XPath("//ds:Signature", new String[] {"ds", "http://www.w3.org/2000/09/xmldsig#"}));
        assertTrue(v.verify(boxKey));
    }

    @Test
    public void keyIsFoundByNameAndAWrongIndexGetsTheBoxError() throws Exception {
        // The key name is the SHA-1 digest of the encoded public key, taken as an unsigned
        // BigInteger; toByteArray adds a leading zero byte when the top bit is set.
        byte[] name = new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(boxKey.getEncoded())).toByteArray();
        try (Socket sock = new Socket("127.0.0.1", port)) {
            // The answer packs two indexes into one int, 1 in the high 16 bits and 2 in the low 16
            // bits, the same pair as "/1=2" in the signing URL.
            assertEquals(1 << 16 | 2, SigningClient.getIndexesByName(sock, name));
        }
        try {
            // Asking for index 7 on box 1 makes the box answer with error code 1, which encryptReq
            // reports as an IOException carrying that code.
            SigningClient.encryptReq("hardware://127.0.0.1:" + port + "/1=7", new byte[20]);
            fail();
        } catch (IOException e) {
            assertEquals("Got error code 1 from server", e.getMessage());
        }
    }
}
