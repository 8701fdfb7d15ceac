package com.fentelor.xkms.client;

import com.fentelor.digsig.keys.X509Data;
import com.fentelor.digsig.keys.XKeyInfo;

import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds the XKeyInfo of an XKMS request or response.
 */
class XKMSKeyInfoImpl {

    XKeyInfo kinfo;

    XKMSKeyInfoImpl(XKeyInfo kinfo) {
        this.kinfo = kinfo;
    }

    XKeyInfo getAsXKeyInfo() {
        return kinfo;
    }

    /**
     * Returns the certificates of all X509Data of the KeyInfo, in order;
     * an empty array if there are none.
     */
    static X509Certificate[] getCertChainFromKeyInfo(XKeyInfo kinfo) {
        Vector certs = new Vector();
        if (kinfo != null) {
            for (Enumeration e = kinfo.enumX509Data(); e.hasMoreElements(); ) {
                X509Data data = (X509Data) e.nextElement();
                X509Certificate[] chain = data.getCertChain();
                if (chain != null) {
                    for (int i = 0; i < chain.length; i++)
                        certs.addElement(chain[i]);
                } else if (data.getCertificate() != null) {
                    certs.addElement(data.getCertificate());
                }
            }
        }
        X509Certificate[] result = new X509Certificate[certs.size()];
        certs.copyInto(result);
        return result;
    }
}
