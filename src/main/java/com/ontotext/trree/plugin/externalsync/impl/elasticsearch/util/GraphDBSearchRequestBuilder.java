/*
 * Lets a search request be read from connector JSON and built repeatedly. withJson reads the whole
 * body as one object, strips the knn key and feeds the rest to the library's SearchRequest
 * deserializer into this builder. It then reads knn alone and adds each search after
 * withQueryVector has possibly swapped its text embedding for a local vector from the
 * VectorBuilder. Because the single-use check is disabled, build can be called again after more
 * setters.
 */
package com.ontotext.trree.plugin.externalsync.impl.elasticsearch.util;

import co.elastic.clients.elasticsearch._types.KnnSearch;
import co.elastic.clients.elasticsearch._types.QueryVectorBuilder;
import co.elastic.clients.elasticsearch._types.TextEmbedding;
import co.elastic.clients.elasticsearch.core.SearchRequest;
import co.elastic.clients.json.DelegatingDeserializer;
import co.elastic.clients.json.JsonpDeserializer;
import co.elastic.clients.json.JsonpMapper;
import co.elastic.clients.json.JsonpUtils;
import co.elastic.clients.json.ObjectDeserializer;

import com.ontotext.trree.plugin.externalsync.impl.embedding.EmbeddingModelUtil;
import com.ontotext.trree.plugin.externalsync.impl.embedding.VectorBuilder;

import jakarta.json.JsonObject;
import jakarta.json.stream.JsonParser;

import javax.annotation.Nullable;

/**
 * A {@link SearchRequest.Builder} that may be built more than once, each build giving the request as set so far,
 * and that reads JSON into itself, turning the text of a kNN search into a vector with its embedding model.
 */
public class GraphDBSearchRequestBuilder extends SearchRequest.Builder {
    /**
     * The key taken out before the generic parse and read on its own afterwards.
     */
    private static final String KNN = "knn";

    /**
     * Null when the connector has no embedding model; then only kNN searches needing no local
     * vector get through.
     */
    @Nullable
    private final VectorBuilder vectorBuilder;

    public GraphDBSearchRequestBuilder(@Nullable VectorBuilder vectorBuilder) {
        this.vectorBuilder = vectorBuilder;
    }

    @Override
    protected void _checkSingleUse() {
        // built again for the statistics and by the caller
    }

    /**
     * Reads the request with {@link SearchRequest}'s own deserializer, which the default cannot find for a
     * subclass. A top-level kNN search whose vector is to be built from text by no given model gets the vector
     * of that text instead.
     */
    @Override
    @SuppressWarnings("unchecked")
    public SearchRequest.Builder withJson(JsonParser parser, JsonpMapper mapper) {
        // Moves onto the start of the object so that getObject reads the whole body.
        parser.next();
        JsonObject json = parser.getObject();
        // A parser over a copy of the body without knn, so the deserializer never sets knn itself.
        JsonParser requestParser = JsonpUtils.jsonValueParser(
                mapper.jsonProvider().createObjectBuilder(json).remove(KNN).build(), mapper);
        ((ObjectDeserializer<SearchRequest.Builder>) DelegatingDeserializer.unwrap(SearchRequest._DESERIALIZER))
                .deserialize(this, requestParser, mapper, requestParser.next());
        // knn given as one object or as an array is read as a list, and each search is appended in
        // order.
        if (json.containsKey(KNN)) {
            for (KnnSearch knnSearch : JsonpDeserializer.arrayDeserializer(KnnSearch._DESERIALIZER)
                    .deserialize(JsonpUtils.jsonValueParser(json.get(KNN), mapper), mapper)) {
                knn(withQueryVector(knnSearch));
            }
        }
        return this;
    }

    private KnnSearch withQueryVector(KnnSearch knnSearch) {
        QueryVectorBuilder queryVectorBuilder = knnSearch.queryVectorBuilder();
        // Left unchanged unless it is a text embedding without a model_id; one that names its
        // model is left for the server to embed.
        if (queryVectorBuilder == null || !queryVectorBuilder.isTextEmbedding()
                || queryVectorBuilder.textEmbedding().modelId() != null) {
            return knnSearch;
        }
        if (vectorBuilder == null) {
            // Throws ConnectorUserException, so the lines below never run without a builder.
            EmbeddingModelUtil.throwNoProvidedEmbeddingModelImplementation();
        }
        TextEmbedding textEmbedding = queryVectorBuilder.textEmbedding();
        // The builder is cleared and the vector set instead; with a model that maps a text to its
        // length and 1, the text 'cats' becomes [4.0,1.0].
        return knnSearch.rebuild()
                .queryVectorBuilder((QueryVectorBuilder) null)
                .queryVector(vectorBuilder.embeddingFromText(textEmbedding.modelText()).vectorAsList())
                .build();
    }
}
