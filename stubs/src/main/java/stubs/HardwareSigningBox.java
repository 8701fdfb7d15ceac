/*
 * STAND-IN for the hardware signing box: the network RSA signing device that
 * com.fentelor.digsig.keys.SigningClient (and so XHWKeyValue, xmlsig HardwarePrivateKey keys)
 * reaches as hardware://HOST:PORT/BOX=KEY. The device cannot be had here; this is not it. It holds
 * RSA keys by box and key index and answers the two requests the client sends:
 * ENCRBLOCK does the RSA private-key operation (PKCS#1 v1.5 block type 1) on the bytes sent;
 * GETNAME gives the box and key index of the key whose name (SHA-1 of its X.509
 * SubjectPublicKeyInfo encoding) is sent. Error codes: 1 no such key, 2 unknown request, 3 failed.
 *
 * Usage: java -cp 'target/classes:target/lib/*' stubs.HardwareSigningBox PORT OUTDIR [KEYSTORE PASSWORD]
 *
 * It listens on 127.0.0.1:PORT. The keys come from the PKCS#12 KEYSTORE (alias BOX-KEY, e.g. 1-2,
 * key password = store password) or, if none is given, are made at start: box 1, keys 1 and 2.
 * For each key it writes the public key (X.509 DER) to OUTDIR/boxBOX-keyKEY.pub and prints its
 * name. No private key is written.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;

public class HardwareSigningBox {
    private static final Map<Integer, PrivateKey> keys = new ConcurrentHashMap<>();   // box<<16|key
    private static final Map<BigInteger, Integer> names = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        File outDir = new File(args[1]);
        outDir.mkdirs();
        if (args.length > 3) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            char[] pw = args[3].toCharArray();
            try (InputStream in = new FileInputStream(args[2])) { ks.load(in, pw); }
            for (String alias : Collections.list(ks.aliases())) {
                String[] bk = alias.split("-");
                add(outDir, Integer.parseInt(bk[0]), Integer.parseInt(bk[1]),
                    (PrivateKey) ks.getKey(alias, pw), ks.getCertificate(alias).getPublicKey());
            }
        } else {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(1024);
            for (int key = 1; key <= 2; key++) {
                KeyPair kp = gen.generateKeyPair();
                add(outDir, 1, key, kp.getPrivate(), kp.getPublic());
            }
        }
        System.out.println("signing box listening on 127.0.0.1:" + server.getLocalPort());
        while (true) {
            Socket s = server.accept();
            new Thread(() -> serve(s)).start();
        }
    }

    private static void add(File outDir, int box, int key, PrivateKey priv, PublicKey pub) throws Exception {
        BigInteger name = new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(pub.getEncoded()));
        File f = new File(outDir, "box" + box + "-key" + key + ".pub");
        Files.write(f.toPath(), pub.getEncoded());
        keys.put(box << 16 | key, priv);
        names.put(name, box << 16 | key);
        System.out.println("box " + box + " key " + key + " name " + name.toString(16) + " public key " + f);
    }

    private static void serve(Socket s) {
        try (Socket sock = s) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
            while (true) {
                byte[] req;
                try { req = new byte[in.readInt()]; } catch (EOFException e) { return; }
                in.readFully(req);
                DataInputStream r = new DataInputStream(new ByteArrayInputStream(req));
                int type = r.readUnsignedShort();
                ByteArrayOutputStream payload = new ByteArrayOutputStream();
                DataOutputStream p = new DataOutputStream(payload);
                int code = 0;
                if (type == 0x0001) {                       // ENCRBLOCK: box, key, pad, flags, n, data
                    PrivateKey key = keys.get(r.readUnsignedShort() << 16 | r.readUnsignedShort());
                    r.readShort();
                    r.readInt();
                    byte[] data = new byte[r.readInt()];
                    r.readFully(data);
                    if (key == null) {
                        code = 1;
                    } else try {
                        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                        rsa.init(Cipher.ENCRYPT_MODE, key);
                        byte[] block = rsa.doFinal(data);
                        p.writeInt(block.length + 1);
                        p.writeByte(0);
                        p.write(block);
                    } catch (GeneralSecurityException e) {
                        code = 3;
                    }
                } else if (type == 0x000b) {                // GETNAME: 3 pads, n, name
                    r.readShort();
                    r.readShort();
                    r.readShort();
                    byte[] name = new byte[r.readInt()];
                    r.readFully(name);
                    Integer index = names.get(new BigInteger(1, name));
                    if (index == null) code = 1;
                    else p.writeInt(index);                 // short box, short key
                } else {
                    code = 2;
                }
                if (code != 0) payload.reset();
                out.writeInt(8 + payload.size());
                out.writeShort(type);
                out.writeInt(code);
                out.writeShort(0);
                payload.writeTo(out);
                out.flush();
            }
        } catch (IOException e) {
            System.err.println("signing box: " + e);
        }
    }
}
