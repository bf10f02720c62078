/*
 * Runs the connector's Elasticsearch helpers end to end without a server and prints each result as
 * JSON. It builds a book mapping, turns four kinds of connector query into search requests against
 * it, parses a document, and formats a bulk failure and a search error. The mapping, the
 * connection and the vector builder are built once and shared, so order matters: the mapping must
 * be filled before any search looks up fields through mapping::get, and the recorder must be
 * registered before the vector queries run.
 */
package co.elastic.clients.json;

import co.elastic.clients.elasticsearch._types.ElasticsearchException;
import co.elastic.clients.elasticsearch._types.ErrorResponse;
import co.elastic.clients.elasticsearch._types.mapping.Property;
import co.elastic.clients.elasticsearch.core.BulkResponse;

import com.ontotext.trree.plugin.externalsync.SearchOptions;
import com.ontotext.trree.plugin.externalsync.api.ConnectorServerException;
import com.ontotext.trree.plugin.externalsync.impl.embedding.VectorBuilder;
import com.ontotext.trree.plugin.externalsync.iterators.master.MasterResultIterator;
import com.ontotext.trree.plugin.externalsync.util.StatisticsUtil;
import com.ontotext.trree.sdk.Entities;
import com.ontotext.trree.sdk.PluginConnection;

import dev.langchain4j.model.embedding.onnx.allminilml6v2q.AllMiniLmL6V2QuantizedEmbeddingModel;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.rdf4j.model.util.Values;

/**
 * The library's example: the host's part played on made-up input, with the in-process all-MiniLM-L6-v2 model.
 */
public class ElasticsearchUtilExample {
    public static void main(String[] args) {
        // One model serves both the mapping and the queries, so dense_vector fields take its size
        // and similarity text is embedded by it.
        VectorBuilder vectorBuilder = new VectorBuilder(new AllMiniLmL6V2QuantizedEmbeddingModel());

        Map<String, Property> authorFields = new HashMap<>();
        authorFields.put("name", ElasticsearchUtil.buildProperty("keyword", vectorBuilder, null));
        Map<String, Property> fields = new HashMap<>();
        // The long form adds three flags, two string slots (here null and 'english') and raw
        // settings that end up in the property.
        fields.put("title", ElasticsearchUtil.buildProperty("text", false, true, true, null, "english", vectorBuilder,
                Map.of("index_phrases", true)));
        fields.put("genre", ElasticsearchUtil.buildProperty("keyword", vectorBuilder, null));
        // The nested authors field carries authorFields as its sub-properties.
        fields.put("authors", ElasticsearchUtil.buildProperty("nested", vectorBuilder, authorFields));
        // No dims are given, so the size comes from the model.
        fields.put("vector", ElasticsearchUtil.buildProperty("dense_vector", vectorBuilder, null));
        fields.put("summary", ElasticsearchUtil.buildProperty("semantic_text", false, true, false, null, null,
                vectorBuilder, Map.of("inference_id", "my-elser")));
        Map<String, Property> mapping = new HashMap<>();
        // Copies fields into mapping, wrapping container properties so that their sub-property
        // maps stay editable.
        ElasticsearchUtil.addMutableProperties(fields, mapping);
        mapping.forEach((name, property) -> System.out.println("field " + name + ": " + ElasticsearchUtil.parseAsJson(property)));

        // Registered under 'books', the connection's repository, so the vector queries below print
        // a line.
        StatisticsUtil.registerVectorQueryRecorder("books", connector -> System.out.println("vector query recorded by " + connector));
        Entities entities = new Entities();
        // The id of this IRI serves as the subject filter of the first search.
        long dune = entities.put(Values.iri("http://example.com/book/dune"));
        PluginConnection connection = new PluginConnection("books", entities);

        SearchOptions options = new SearchOptions();
        // A text query with snippets, the dune subject filter and total-hit tracking.
        search("text query", vectorBuilder, mapping, new MasterResultIterator(connection, options, "dune OR arrakis",
                null, true, dune, true));
        // A JSON query whose size 20 and from 40 are moved out of the request into options and
        // printed on the next line.
        search("JSON query", vectorBuilder, mapping, new MasterResultIterator(connection, options,
                "{\"query\":{\"nested\":{\"path\":\"authors\",\"query\":{\"term\":{\"authors.name\":\"Herbert\"}}}},"
                        + "\"size\":20,\"from\":40}", null, true, 0, false));
        System.out.println("limit " + options.limit + ", offset " + options.offset);
        // No text query; the similarity on the vector field becomes a knn with the model's vector
        // of 'a desert planet'.
        search("dense_vector similarity query", vectorBuilder, mapping, new MasterResultIterator(connection,
                new SearchOptions(), null, "vector:a desert planet", false, 0, false));
        // With a text query and a semantic_text similarity, both end up as should clauses of one
        // bool.
        search("semantic_text similarity query", vectorBuilder, mapping, new MasterResultIterator(connection,
                new SearchOptions(), "dune", "summary:a desert planet", false, 0, false));

        // Each top-level document field is printed on its own; the year comes back as a string.
        ElasticsearchUtil.parseJson("{\"title\":\"Dune\",\"year\":1965,\"author\":{\"name\":\"Frank Herbert\"}}")
                .forEach((name, value) -> System.out.println("document field " + name + ": " + ElasticsearchUtil.parseAsJson(value)));

        BulkResponse bulk = BulkResponse.of(b -> b.withJson(new StringReader("{\"errors\":true,\"took\":7,\"items\":["
                + "{\"index\":{\"_index\":\"books\",\"_id\":\"1\",\"status\":201}},"
                + "{\"update\":{\"_index\":\"books\",\"_id\":\"2\",\"status\":404,"
                + "\"error\":{\"type\":\"document_missing_exception\",\"reason\":\"[2]: document missing\"}}}]}")));
        // Only the failed update item is listed.
        System.out.println(ElasticsearchUtil.buildFailureMessage(bulk));

        ErrorResponse error = ErrorResponse.of(r -> r.withJson(new StringReader("{\"status\":400,\"error\":{"
                + "\"type\":\"search_phase_execution_exception\",\"reason\":\"all shards failed\",\"root_cause\":["
                + "{\"type\":\"query_shard_exception\",\"reason\":\"failed to create query\"}]}}")));
        try {
            // Converted to ConnectorServerException, whose message uses the first root cause.
            ElasticsearchUtil.handleElasticsearchException("Search failed", new ElasticsearchException("search", error));
        } catch (ConnectorServerException e) {
            System.out.println(e.getMessage());
        }
    }

    private static void search(String title, VectorBuilder vectorBuilder, Map<String, Property> mapping,
                               MasterResultIterator mri) {
        // Uses repository 'books' and looks up fields in the shared mapping.
        System.out.println(title + ": " + ElasticsearchUtil.parseAsJson(
                ElasticsearchUtil.searchBuilderWithCustomParameters("books", vectorBuilder, mri, mapping::get).build()));
    }
}
