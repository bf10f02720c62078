/*
 * Tests the request building, mapping, JSON and error helpers of ElasticsearchUtil by serialising
 * what they return and comparing JSON text. Every search goes through the shared search helper,
 * which wraps the arguments in a MasterResultIterator on the instance's connection and options,
 * builds the request against the fixed FIELDS mapping and returns it as JSON, so assertions can
 * also see what it wrote into options. The small embedding model makes vectors predictable: any
 * four-letter text becomes [4.0,1.0]. The vector-query recorder registry is static, so its test
 * uses a repository name of its own.
 */
package co.elastic.clients.json;

import co.elastic.clients.elasticsearch._types.ElasticsearchException;
import co.elastic.clients.elasticsearch._types.ErrorResponse;
import co.elastic.clients.elasticsearch._types.mapping.KeywordProperty;
import co.elastic.clients.elasticsearch._types.mapping.Property;
import co.elastic.clients.elasticsearch.core.BulkResponse;

import com.ontotext.trree.plugin.externalsync.SearchOptions;
import com.ontotext.trree.plugin.externalsync.api.ConnectorServerException;
import com.ontotext.trree.plugin.externalsync.api.ConnectorUserException;
import com.ontotext.trree.plugin.externalsync.impl.elasticsearch.util.GraphDBPropertyWrapper;
import com.ontotext.trree.plugin.externalsync.impl.embedding.VectorBuilder;
import com.ontotext.trree.plugin.externalsync.iterators.master.MasterResultIterator;
import com.ontotext.trree.plugin.externalsync.util.StatisticsUtil;
import com.ontotext.trree.sdk.Entities;
import com.ontotext.trree.sdk.PluginConnection;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.output.Response;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.model.util.Values;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ElasticsearchUtilTest {
    // a small model of the test's own: the vector of a text is its length and 1
    private static final EmbeddingModel MODEL = segments -> Response.from(segments.stream()
            .map(segment -> Embedding.from(new float[] {segment.text().length(), 1}))
            .collect(Collectors.toList()));
    /**
     * The dims of the 'vector' field in FIELDS come from this builder, so its model also sets that
     * field's size; the test below expects 2.
     */
    private static final VectorBuilder VECTORS = new VectorBuilder(MODEL);
    /**
     * Only these three names resolve: any other field in a similarity query, such as 'author', is
     * reported as not configured, and 'title' is a text field and so is rejected as a similarity
     * target.
     */
    private static final Map<String, Property> FIELDS = Map.of(
            "title", ElasticsearchUtil.buildProperty("text", null, null),
            "vector", ElasticsearchUtil.buildProperty("dense_vector", VECTORS, null),
            "semantic", ElasticsearchUtil.buildProperty("semantic_text", null, null));
    /**
     * A nested clause body reused in several queries; the serialiser writes inner_hits before it,
     * which is why the expected strings put inner_hits first.
     */
    private static final String NESTED = "\"path\":\"authors\",\"query\":{\"match\":{\"authors.name\":{\"query\":\"ann\"}}}";
    /**
     * The highlight added with default SearchOptions: <em> tags, all fields matched on themselves,
     * and no fragment_size because snippetSize is 0.
     */
    private static final String HIGHLIGHT = "\"highlight\":{\"post_tags\":[\"</em>\"],\"pre_tags\":[\"<em>\"],"
            + "\"fields\":[{\"*\":{\"matched_fields\":[\"*\"]}}]}";

    /**
     * Shared within a test: ids put here resolve back to IRIs for the ids post filter.
     */
    private final Entities entities = new Entities();
    /**
     * Not final, so a test can swap in a connection for another repository, which changes which
     * vector-query recorder is looked up.
     */
    private PluginConnection connection = new PluginConnection("repo", entities);
    /**
     * Passed into every search, so the request builder's writes to limit and offset can be
     * asserted afterwards.
     */
    private final SearchOptions options = new SearchOptions();

    /**
     * Builds the request with repository name 'books' and returns its JSON; passing null vectors
     * runs the path where no embedding model is configured.
     */
    private String search(String query, String similarity, boolean snippets, long subject, boolean trackTotalHits,
                          VectorBuilder vectors) {
        MasterResultIterator mri = new MasterResultIterator(connection, options, query, similarity, snippets,
                subject, trackTotalHits);
        return ElasticsearchUtil.parseAsJson(
                ElasticsearchUtil.searchBuilderWithCustomParameters("books", vectors, mri, FIELDS::get).build());
    }

    /**
     * Shorthand for a plain search: no snippets, no subject filter (0), no total-hit tracking, and
     * the test model.
     */
    private String search(String query, String similarity) {
        return search(query, similarity, false, 0, false, VECTORS);
    }

    @Test
    void textQueryWithSnippetsSubjectFilterAndTotalHits() {
        // These options flow into the highlight: the tags into pre_tags and post_tags, and
        // snippetSize 50 into fragment_size.
        options.snippetPre = "<b>";
        options.snippetPost = "</b>";
        options.snippetSize = 50;
        // Put first so that the subject's id is not the first one issued; the ids filter must
        // still name the book's own IRI.
        entities.put(Values.iri("http://example.com/other"));
        long subject = entities.put(Values.iri("http://example.com/book"));
        // Source is always off; the subject id becomes an ids post filter holding the IRI string,
        // the spaces around the query are trimmed, and trackTotalHits true gives track_total_hits.
        assertEquals("{\"_source\":false,\"highlight\":{\"fragment_size\":50,\"post_tags\":[\"</b>\"],"
                + "\"pre_tags\":[\"<b>\"],\"fields\":[{\"*\":{\"matched_fields\":[\"*\"]}}]},"
                + "\"post_filter\":{\"ids\":{\"values\":[\"http://example.com/book\"]}},"
                + "\"query\":{\"query_string\":{\"query\":\"cats AND dogs\"}},\"track_total_hits\":true}",
                search(" cats AND dogs ", null, true, subject, true, VECTORS));
        // An empty query string gives match_all and, with snippets off, no highlight at all.
        assertEquals("{\"_source\":false,\"query\":{\"match_all\":{}}}", search("", null));
    }

    @Test
    void jsonQueryMovesSizeAndFromAndHighlightsNestedClauses() {
        // size and from are removed from the request, and the knn given as a single object comes
        // back as a one-element array; its model_text 'cats' has four letters, so the test model
        // gives query_vector [4.0,1.0] and the query_vector_builder is gone.
        String json = search("{\"query\":{\"bool\":{\"must\":[{\"nested\":{" + NESTED + ",\"inner_hits\":{\"size\":3}}}]}},"
                + "\"size\":20,\"from\":40,\"knn\":{\"field\":\"vector\",\"k\":5,\"num_candidates\":10,"
                + "\"query_vector_builder\":{\"text_embedding\":{\"model_text\":\"cats\"}}}}", null, true, 0, false, VECTORS);
        // The values are written back as strings into the shared options.
        assertEquals("20", options.limit);
        assertEquals("40", options.offset);
        // The nested clause under bool must keeps its inner_hits size 3 and gains the same
        // highlight as the top level.
        assertEquals("{\"_source\":false," + HIGHLIGHT + ",\"knn\":[{\"field\":\"vector\",\"query_vector\":[4.0,1.0],"
                + "\"k\":5,\"num_candidates\":10}],\"query\":{\"bool\":{\"must\":[{\"nested\":{\"inner_hits\":"
                + "{\"size\":3," + HIGHLIGHT + "}," + NESTED + "}}]}}}", json);
    }

    @Test
    void jsonQueryKeepsItsOwnSettings() {
        long subject = entities.put(Values.iri("http://example.com/book"));
        // The JSON's own post_filter is kept in place of an ids filter, its track_total_hits false
        // wins over the true passed in, and a JSON request without a query gets none added, unlike
        // the empty text query that gets match_all.
        String json = search("{\"post_filter\":{\"term\":{\"genre\":{\"value\":\"novel\"}}},\"track_total_hits\":false}",
                null, false, subject, true, VECTORS);
        assertTrue(json.contains("\"post_filter\":{\"term\":{\"genre\":{\"value\":\"novel\"}}}"), json);
        assertTrue(json.contains("\"track_total_hits\":false"), json);
        assertFalse(json.contains("\"query\""), json);

        // A nested clause whose inner_hits already carry a highlight of their own.
        String highlighted = "\"query\":{\"bool\":{\"should\":[{\"nested\":{\"inner_hits\":{\"highlight\":"
                + "{\"fields\":[{\"authors.name\":{}}]}}," + NESTED + "}}]}}";
        // Expected back unchanged apart from the added top-level highlight: the clause's own
        // highlight is not replaced.
        assertEquals("{\"_source\":false," + HIGHLIGHT + "," + highlighted + "}",
                search("{" + highlighted + "}", null, true, 0, false, VECTORS));

        // A text embedding that names its model_id is left for the server to embed.
        String knnWithModel = "\"knn\":[{\"field\":\"vector\",\"query_vector_builder\":{\"text_embedding\":"
                + "{\"model_id\":\"my-model\",\"model_text\":\"cats\"}}}]";
        // Passes even with no embedding model, since no local vector is needed.
        assertTrue(search("{" + knnWithModel + "}", null, false, 0, false, null).contains(knnWithModel));
        // Without a model_id the text would have to be embedded locally, and with no model
        // configured this fails as a user error.
        assertThrows(ConnectorUserException.class, () -> search("{\"knn\":{\"field\":\"vector\",\"query_vector_builder\":"
                + "{\"text_embedding\":{\"model_text\":\"cats\"}}}}", null, false, 0, false, null));
    }

    @Test
    void similarityQueryBySemanticTextOrDenseVectorField() {
        // The similarity string is split at its first colon only, giving field 'semantic' and
        // query 'a:b'; with no text query the semantic query stands alone.
        assertEquals("{\"_source\":false,\"query\":{\"semantic\":{\"field\":\"semantic\",\"query\":\"a:b\"}}}",
                search(null, "semantic:a:b"));
        // With both a text query and a semantic_text similarity, the two become should clauses of
        // one bool.
        assertEquals("{\"_source\":false,\"query\":{\"bool\":{\"should\":[{\"query_string\":{\"query\":\"cats\"}},"
                + "{\"semantic\":{\"field\":\"semantic\",\"query\":\"dogs\"}}]}}}", search("cats", "semantic:dogs"));
        // A dense_vector field turns the similarity into a top-level knn with the local vector of
        // 'dogs', [4.0,1.0], and leaves the text query as the query.
        assertEquals("{\"_source\":false,\"knn\":[{\"field\":\"vector\",\"query_vector\":[4.0,1.0]}],"
                + "\"query\":{\"query_string\":{\"query\":\"cats\"}}}", search("cats", "vector:dogs"));
    }

    @Test
    void similarityQueryErrors() {
        // No colon, so no field name can be read.
        assertThrows(ConnectorUserException.class, () -> search(null, "dogs"));
        assertTrue(assertThrows(ConnectorUserException.class, () -> search(null, "author:dogs"))
                .getMessage().contains("'author' not configured"));
        // The field exists but is a text field.
        assertTrue(assertThrows(ConnectorUserException.class, () -> search(null, "title:dogs"))
                .getMessage().contains("must be of type 'vector' or 'semantic_text'"));
        // With no embedding model the missing model is reported first, even for the text field
        // that would otherwise fail on its type.
        assertTrue(assertThrows(ConnectorUserException.class, () -> search(null, "title:dogs", false, 0, false, null))
                .getMessage().contains("No embedding model"));
    }

    @Test
    void vectorQueriesAreRecordedForTheRepository() {
        List<String> recorded = new ArrayList<>();
        // The registry is static and shared by all tests, hence a repository name used only here.
        StatisticsUtil.registerVectorQueryRecorder("statistics", recorded::add);
        connection = new PluginConnection("statistics", entities);
        // Three vector queries follow: a semantic_text similarity, a dense_vector similarity, and
        // a JSON query with a semantic query inside a nested one; the plain text query after them
        // records nothing.
        search("cats", "semantic:dogs");
        search(null, "vector:dogs");
        search("{\"query\":{\"nested\":{\"path\":\"a\",\"query\":{\"semantic\":{\"field\":\"semantic\",\"query\":\"x\"}}}}}", null);
        search("cats", null);
        // Each recording passes the connector name, the same for all three.
        assertEquals(List.of("elasticsearch-connector", "elasticsearch-connector", "elasticsearch-connector"), recorded);

        // A repository with no registered recorder: the query still runs and nothing more is
        // recorded.
        connection = new PluginConnection("unregistered", entities);
        search(null, "vector:dogs");
        assertEquals(3, recorded.size());
    }

    @Test
    void buildPropertyForEveryTypeWithItsSettings() {
        // The same settings map is passed for every type, so each type must build with all of
        // these keys present.
        Map<String, Object> settings = Map.of("dims", 3, "scaling_factor", "10", "default_metric", "max",
                "metrics", List.of("max"));
        for (String type : List.of("aggregate_metric_double", "binary", "boolean", "byte", "completion", "date_nanos",
                "date", "date_range", "dense_vector", "double", "double_range", "{dynamic_type}", "alias", "flattened",
                "float", "float_range", "geo_point", "geo_shape", "half_float", "histogram", "integer",
                "integer_range", "ip", "ip_range", "join", "keyword", "long", "long_range", "match_only_text",
                "murmur3", "nested", "object", "percolator", "point", "rank_feature", "rank_features", "scaled_float",
                "search_as_you_type", "semantic_text", "shape", "short", "text", "token_count", "unsigned_long",
                "version", "wildcard")) {
            // The property's kind must report back the exact type name given, including
            // '{dynamic_type}'.
            Property property = ElasticsearchUtil.buildProperty(type, false, true, false, null, null, null, settings);
            assertEquals(type, property._kind().jsonValue());
        }
        // Settings keys land in the JSON (copy_to, doc_values, ignore_above), and with the second
        // flag false and the third true the property gets index false and store true.
        assertEquals("{\"type\":\"keyword\",\"ignore_above\":10,\"copy_to\":[\"all\"],\"store\":true,"
                + "\"doc_values\":false,\"index\":false}", ElasticsearchUtil.parseAsJson(ElasticsearchUtil.buildProperty(
                "keyword", false, false, true, null, null, null,
                Map.of("copy_to", List.of("all"), "doc_values", false, "ignore_above", 10))));
        // An explicit dims setting of 3 wins over the model's 2.
        assertEquals(3, ElasticsearchUtil.buildProperty("dense_vector", false, true, false, null, null, VECTORS,
                Map.of("dims", 3)).denseVector().dims());
        // Without dims, a dense_vector built with VECTORS takes 2, the length of this model's
        // vectors.
        assertEquals(2, FIELDS.get("vector").denseVector().dims());

        // 'vector' is not accepted as a type name, unlike 'dense_vector'.
        assertThrows(IllegalArgumentException.class, () -> ElasticsearchUtil.buildProperty("vector", null, null));
        // A dense_vector with neither dims nor a model has no size to take, which is reported as a
        // user error.
        assertThrows(ConnectorUserException.class, () -> ElasticsearchUtil.buildProperty("dense_vector", null, null));
    }

    @Test
    void addMutablePropertiesWrapsPropertiesWithSubProperties() {
        // A keyword, plus geo_point, object and nested properties that hold sub-properties three
        // levels deep.
        Property keyword = KeywordProperty.of(k -> k)._toProperty();
        Property location = Property.of(p -> p.geoPoint(g -> g.properties("name", keyword)));
        Property address = Property.of(p -> p.object(o -> o.properties("location", location)));
        Map<String, Property> destination = new HashMap<>();
        ElasticsearchUtil.addMutableProperties(Map.of("id", keyword,
                "authors", Property.of(p -> p.nested(n -> n.properties("address", address)))), destination);

        // A property with no sub-properties goes into the destination as the same instance.
        assertSame(keyword, destination.get("id"));
        // Each container level is replaced by a wrapper, down to the geo_point.
        GraphDBPropertyWrapper authors = assertInstanceOf(GraphDBPropertyWrapper.class, destination.get("authors"));
        GraphDBPropertyWrapper copiedAddress = assertInstanceOf(GraphDBPropertyWrapper.class,
                authors.properties().get("address"));
        GraphDBPropertyWrapper copiedLocation = assertInstanceOf(GraphDBPropertyWrapper.class,
                copiedAddress.properties().get("location"));
        // Adding to the deepest wrapper's map after the copy must show up when the top-level
        // property is serialised, which shows that the wrapper maps are the ones the properties
        // read.
        copiedLocation.properties().put("added", keyword);
        assertEquals("{\"type\":\"nested\",\"properties\":{\"address\":{\"type\":\"object\",\"properties\":{\"location\":"
                + "{\"type\":\"geo_point\",\"properties\":{\"added\":{\"type\":\"keyword\"},\"name\":{\"type\":\"keyword\"}}}}}}}",
                ElasticsearchUtil.parseAsJson(authors));
    }

    @Test
    void parseJsonFromMapOrString() {
        Map<String, JsonData> parsed = ElasticsearchUtil.parseJson("{\"title\":\"Dune\",\"year\":1965,\"author\":{\"name\":\"Frank\"}}");
        assertEquals("\"Dune\"", ElasticsearchUtil.parseAsJson(parsed.get("title")));
        // The number 1965 comes back as a JSON string, not a number.
        assertEquals("\"1965\"", ElasticsearchUtil.parseAsJson(parsed.get("year")));
        assertEquals("{\"name\":\"Frank\"}", ElasticsearchUtil.parseAsJson(parsed.get("author")));
        // A Map is accepted as well as JSON text.
        assertEquals("\"Dune\"", ElasticsearchUtil.parseAsJson(ElasticsearchUtil.parseJson(Map.of("title", "Dune")).get("title")));
        // Both null and a JSON array give an empty map rather than an error.
        assertTrue(ElasticsearchUtil.parseJson(null).isEmpty());
        assertTrue(ElasticsearchUtil.parseJson("[1,2]").isEmpty());

        // Malformed JSON and an unsupported argument type both give IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ElasticsearchUtil.parseJson("{\"title\":"));
        assertThrows(IllegalArgumentException.class, () -> ElasticsearchUtil.parseJson(42));
    }

    @Test
    void parseAsJsonGivesTheObjectsJson() {
        // Serialises any library object, here a keyword property with no settings.
        assertEquals("{\"type\":\"keyword\"}", ElasticsearchUtil.parseAsJson(KeywordProperty.of(k -> k)));
    }

    @Test
    void buildFailureMessageListsFailedItems() {
        // Two items: the index succeeds with 201 and the delete fails with 404.
        BulkResponse response = BulkResponse.of(b -> b.withJson(new StringReader("{\"errors\":true,\"took\":3,\"items\":["
                + "{\"index\":{\"_index\":\"books\",\"_id\":\"1\",\"status\":201}},"
                + "{\"delete\":{\"_index\":\"books\",\"_id\":\"2\",\"status\":404,"
                + "\"error\":{\"type\":\"not_found\",\"reason\":\"missing\"}}}]}")));
        // Only the failed item is listed, by its position 1 in items, with the op type written as
        // Delete and the error cause as JSON.
        assertEquals("failure in bulk execution:\n[1]: index [books], type [Delete], id [2], "
                + "message [ErrorCause: {\"type\":\"not_found\",\"reason\":\"missing\"}]",
                ElasticsearchUtil.buildFailureMessage(response));
    }

    @Test
    void handleElasticsearchExceptionThrowsConnectorServerException() {
        // Two root causes; only the first reaches the message.
        ElasticsearchException withRootCause = new ElasticsearchException("search", ErrorResponse.of(r -> r.withJson(
                new StringReader("{\"status\":400,\"error\":{\"type\":\"search_failed\",\"reason\":\"all failed\","
                        + "\"root_cause\":[{\"type\":\"bad_query\",\"reason\":\"bad\"},{\"type\":\"other\"}]}}"))));
        ConnectorServerException thrown = assertThrows(ConnectorServerException.class,
                () -> ElasticsearchUtil.handleElasticsearchException("Search failed", withRootCause));
        // The message is the given prefix, a colon, and the first root cause.
        assertEquals("Search failed: ErrorCause: {\"type\":\"bad_query\",\"reason\":\"bad\"}", thrown.getMessage());
        // The original exception is kept as the cause.
        assertSame(withRootCause, thrown.getCause());

        ElasticsearchException noRootCause = new ElasticsearchException("search", ErrorResponse.of(r -> r.withJson(
                new StringReader("{\"status\":500,\"error\":{\"type\":\"failed\",\"reason\":\"down\"}}"))));
        // Without root causes, the exception's own message follows the prefix.
        assertEquals("Search failed: " + noRootCause.getMessage(), assertThrows(ConnectorServerException.class,
                () -> ElasticsearchUtil.handleElasticsearchException("Search failed", noRootCause)).getMessage());
        // Any other exception also becomes ConnectorServerException, carrying its plain message.
        assertEquals("Search failed: timeout", assertThrows(ConnectorServerException.class,
                () -> ElasticsearchUtil.handleElasticsearchException("Search failed", new RuntimeException("timeout")))
                .getMessage());
    }
}
