/*
 * Holds one shared throw for the case of no embedding model, so every caller reports it with the
 * same message.
 */
package com.ontotext.trree.plugin.externalsync.impl.embedding;

import com.ontotext.trree.plugin.externalsync.api.ConnectorUserException;

public class EmbeddingModelUtil {
    private EmbeddingModelUtil() {}

    /**
     * @throws ConnectorUserException always, as no embedding model is configured
     */
    public static void throwNoProvidedEmbeddingModelImplementation() {
        throw new ConnectorUserException("No embedding model is configured for the connector.");
    }
}
