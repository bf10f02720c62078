/*
 * Wraps a langchain4j EmbeddingModel, giving the embedding of one text and the model's vector
 * size.
 */
package com.ontotext.trree.plugin.externalsync.impl.embedding;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.model.embedding.EmbeddingModel;

/**
 * Turns text into vectors with the embedding model that the connector is configured with.
 */
public class VectorBuilder {
    private final EmbeddingModel embeddingModel;

    public VectorBuilder(EmbeddingModel embeddingModel) {
        this.embeddingModel = embeddingModel;
    }

    public Embedding embeddingFromText(String text) {
        // embed returns a Response; only its Embedding content is kept.
        return embeddingModel.embed(text).content();
    }

    public int embeddingModelDimension() {
        return embeddingModel.dimension();
    }
}
