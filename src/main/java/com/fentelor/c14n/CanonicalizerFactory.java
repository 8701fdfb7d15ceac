package com.fentelor.c14n;

import java.io.IOException;

/**
 * Creates canonicalizers by algorithm namespace URI.
 */
public class CanonicalizerFactory {
    /**
     * Returns a canonicalizer for the given algorithm.
     *
     * @param namespaceUri the algorithm namespace URI.
     *
     * @return a new canonicalizer for the algorithm.
     *
     * @throws IOException if the canonicalizer cannot be created.
     */
    public static Canonicalizer getInstance(String namespaceUri)
        throws IOException {
        if (namespaceUri.equals(NormalCanonicalizer.Namespace)) {
            return new NormalCanonicalizer();
        }

        if (namespaceUri.equals(ExclusiveCanonicalizer.Namespace)) {
            return new ExclusiveCanonicalizer();
        }

        throw new UnsupportedOperationException(new StringBuffer().append(namespaceUri)
                .append(" has no associated canonicalizer").toString());
    }
}
