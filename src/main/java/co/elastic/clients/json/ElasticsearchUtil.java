/*
 * Static helpers that turn a connector's search state into an Elasticsearch search request, turn
 * mapping settings into typed client Property objects, and turn errors, bulk failures and JSON
 * into forms the connector uses. searchBuilderWithCustomParameters is the main query path. It
 * reads the query string, similarity query and paging from a MasterResultIterator and merges them
 * into one GraphDBSearchRequestBuilder. It then records vector-query statistics and adds source
 * suppression, the subject post-filter and hit tracking. buildProperty resolves a type name to a
 * Property.Kind through PROPERTY_KIND_MAP and fills that kind's builder from a nativeSettings map,
 * using shared helpers for copy_to, ignore_above and meta; object, nested and geo point kinds come
 * back wrapped in GraphDBPropertyWrapper with their sub-property map, the form
 * addMutableProperties also rebuilds. The only shared state is the kind lookup, filled once in the
 * static initializer and only read afterwards.
 */
package co.elastic.clients.json;

import co.elastic.clients.elasticsearch._types.ElasticsearchException;
import co.elastic.clients.elasticsearch._types.ErrorCause;
import co.elastic.clients.elasticsearch._types.KnnSearch;
import co.elastic.clients.elasticsearch._types.mapping.AggregateMetricDoubleProperty;
import co.elastic.clients.elasticsearch._types.mapping.BinaryProperty;
import co.elastic.clients.elasticsearch._types.mapping.BooleanProperty;
import co.elastic.clients.elasticsearch._types.mapping.ByteNumberProperty;
import co.elastic.clients.elasticsearch._types.mapping.CompletionProperty;
import co.elastic.clients.elasticsearch._types.mapping.CorePropertyBase;
import co.elastic.clients.elasticsearch._types.mapping.DateNanosProperty;
import co.elastic.clients.elasticsearch._types.mapping.DateProperty;
import co.elastic.clients.elasticsearch._types.mapping.DateRangeProperty;
import co.elastic.clients.elasticsearch._types.mapping.DenseVectorProperty;
import co.elastic.clients.elasticsearch._types.mapping.DenseVectorSimilarity;
import co.elastic.clients.elasticsearch._types.mapping.DoubleNumberProperty;
import co.elastic.clients.elasticsearch._types.mapping.DoubleRangeProperty;
import co.elastic.clients.elasticsearch._types.mapping.DynamicProperty;
import co.elastic.clients.elasticsearch._types.mapping.FieldAliasProperty;
import co.elastic.clients.elasticsearch._types.mapping.FlattenedProperty;
import co.elastic.clients.elasticsearch._types.mapping.FloatNumberProperty;
import co.elastic.clients.elasticsearch._types.mapping.FloatRangeProperty;
import co.elastic.clients.elasticsearch._types.mapping.GeoPointProperty;
import co.elastic.clients.elasticsearch._types.mapping.GeoShapeProperty;
import co.elastic.clients.elasticsearch._types.mapping.HalfFloatNumberProperty;
import co.elastic.clients.elasticsearch._types.mapping.HistogramProperty;
import co.elastic.clients.elasticsearch._types.mapping.IndexOptions;
import co.elastic.clients.elasticsearch._types.mapping.IntegerNumberProperty;
import co.elastic.clients.elasticsearch._types.mapping.IntegerRangeProperty;
import co.elastic.clients.elasticsearch._types.mapping.IpProperty;
import co.elastic.clients.elasticsearch._types.mapping.IpRangeProperty;
import co.elastic.clients.elasticsearch._types.mapping.JoinProperty;
import co.elastic.clients.elasticsearch._types.mapping.KeywordProperty;
import co.elastic.clients.elasticsearch._types.mapping.LongNumberProperty;
import co.elastic.clients.elasticsearch._types.mapping.LongRangeProperty;
import co.elastic.clients.elasticsearch._types.mapping.MatchOnlyTextProperty;
import co.elastic.clients.elasticsearch._types.mapping.Murmur3HashProperty;
import co.elastic.clients.elasticsearch._types.mapping.NestedProperty;
import co.elastic.clients.elasticsearch._types.mapping.ObjectProperty;
import co.elastic.clients.elasticsearch._types.mapping.PercolatorProperty;
import co.elastic.clients.elasticsearch._types.mapping.PointProperty;
import co.elastic.clients.elasticsearch._types.mapping.Property;
import co.elastic.clients.elasticsearch._types.mapping.PropertyBase;
import co.elastic.clients.elasticsearch._types.mapping.RankFeatureProperty;
import co.elastic.clients.elasticsearch._types.mapping.RankFeaturesProperty;
import co.elastic.clients.elasticsearch._types.mapping.ScaledFloatNumberProperty;
import co.elastic.clients.elasticsearch._types.mapping.SearchAsYouTypeProperty;
import co.elastic.clients.elasticsearch._types.mapping.SemanticTextProperty;
import co.elastic.clients.elasticsearch._types.mapping.ShapeProperty;
import co.elastic.clients.elasticsearch._types.mapping.ShortNumberProperty;
import co.elastic.clients.elasticsearch._types.mapping.TextIndexPrefixes;
import co.elastic.clients.elasticsearch._types.mapping.TextProperty;
import co.elastic.clients.elasticsearch._types.mapping.TokenCountProperty;
import co.elastic.clients.elasticsearch._types.mapping.UnsignedLongNumberProperty;
import co.elastic.clients.elasticsearch._types.mapping.VersionProperty;
import co.elastic.clients.elasticsearch._types.mapping.WildcardProperty;
import co.elastic.clients.elasticsearch._types.query_dsl.BoolQuery;
import co.elastic.clients.elasticsearch._types.query_dsl.IdsQuery;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;
import co.elastic.clients.elasticsearch._types.query_dsl.SemanticQuery;
import co.elastic.clients.elasticsearch.core.BulkResponse;
import co.elastic.clients.elasticsearch.core.SearchRequest;
import co.elastic.clients.elasticsearch.core.bulk.BulkResponseItem;
import co.elastic.clients.elasticsearch.core.search.Highlight;
import co.elastic.clients.elasticsearch.core.search.HighlightField;
import co.elastic.clients.elasticsearch.core.search.InnerHits;
import co.elastic.clients.elasticsearch.core.search.SourceConfig;
import co.elastic.clients.elasticsearch.core.search.TrackHits;
import co.elastic.clients.util.NamedValue;

import com.ontotext.trree.plugin.externalsync.SearchOptions;
import com.ontotext.trree.plugin.externalsync.api.ConnectorServerException;
import com.ontotext.trree.plugin.externalsync.api.ConnectorUserException;
import com.ontotext.trree.plugin.externalsync.impl.elasticsearch.util.GraphDBPropertyWrapper;
import com.ontotext.trree.plugin.externalsync.impl.elasticsearch.util.GraphDBSearchRequestBuilder;
import com.ontotext.trree.plugin.externalsync.impl.embedding.EmbeddingModelUtil;
import com.ontotext.trree.plugin.externalsync.impl.embedding.VectorBuilder;
import com.ontotext.trree.plugin.externalsync.iterators.master.MasterResultIterator;
import com.ontotext.trree.plugin.externalsync.util.EntitiesUtil;
import com.ontotext.trree.plugin.externalsync.util.StatisticsUtil;
import com.ontotext.trree.sdk.PluginConnection;

import dev.langchain4j.data.embedding.Embedding;

import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticsearchUtil {
    private static final Logger logger = LoggerFactory.getLogger(ElasticsearchUtil.class);
    /**
     * Maps each mapping type name as it appears in JSON, such as "keyword" or "half_float", to its
     * Property.Kind; buildProperty consults it, and a name absent from it falls to the _Custom
     * kind.
     */
    private static final Map<String, Property.Kind> PROPERTY_KIND_MAP;
    /**
     * Keys looked up in the nativeSettings maps given to buildProperty; each names a mapping
     * parameter, and its value is cast to the Java type the matching builder setter expects.
     */
    private static final String COERCE = "coerce";
    private static final String COPY_TO = "copy_to";
    private static final String DOC_VALUES = "doc_values";
    private static final String EAGER_GLOBAL_ORDINALS = "eager_global_ordinals";
    private static final String ENABLED = "enabled";
    private static final String IGNORE_ABOVE = "ignore_above";
    private static final String IGNORE_MALFORMED = "ignore_malformed";
    private static final String INDEX_OPTIONS = "index_options";
    private static final String INDEX_PHRASES = "index_phrases";
    private static final String INDEX_PREFIXES = "index_prefixes";
    private static final String META = "meta";
    private static final String NORMALIZER = "normalizer";
    private static final String NORMS = "norms";
    private static final String POSITION_INCREMENT_GAP = "position_increment_gap";
    private static final String SEARCH_ANALYZER = "search_analyzer";
    private static final String SIMILARITY = "similarity";
    /**
     * Label passed to the vector-query statistics recorder each time a vector clause is detected
     * in a request.
     */
    private static final String ELASTICSEARCH_CONNECTOR_NAME = "elasticsearch-connector";

    /**
     * Only static members are used, so no instance is ever created.
     */
    private ElasticsearchUtil() {}

    /**
     * Constructs a {@link SearchRequest.Builder} with a given (SPARQL) search query, a similarity query,
     * pagination, highlighting and other search and query parameters. The (SPARQL) search query can be
     * specified either as JSON or as not a JSON. If it is specified as JSON a best effort is made to extract
     * elasticsearch request parameters from it. If it is specified not as JSON it's put into an elasticsearch
     * query_string query.
     *
     * @param indexName the name of index on which the query will be executed
     * @param embeddingModel embeddings model used to transform strings to vectors
     * @param mri a {@link MasterResultIterator} containing all the parameters of the current query
     * @param propertyResolver a function to resolve index properties
     * @return a {@link SearchRequest.Builder} with {@code source(false)} configured
     */
    public static SearchRequest.Builder searchBuilderWithCustomParameters(String indexName, VectorBuilder embeddingModel,
                                                                          MasterResultIterator mri, Function<String, Property> propertyResolver) {
        // Every part of the request is accumulated on this one builder, which is returned unbuilt
        // so the caller can still add to it.
        GraphDBSearchRequestBuilder searchBuilder = new GraphDBSearchRequestBuilder(embeddingModel);
        searchBuilder.index(indexName);
        Highlight highlight = null;
        Query query = null;
        // Both flags start true and are cleared only when a JSON query supplies its own
        // post_filter or track_total_hits, so the values the user gave are not overridden at the
        // end.
        boolean useSubjectFilter = true;
        boolean useMriTrackHits = true;

        SearchOptions searchOptions = mri.getSearchOptions();

        // Highlighting is built before the query is handled because the JSON branch below decides
        // whether to wrap the query by checking whether highlight is non-null.
        if(mri.isSnippets()){
            highlight = buildHighlight(searchOptions);
            searchBuilder.highlight(highlight);
        }

        String queryString = mri.getQueryString();
        String similarityQueryString = mri.getSimilarityQueryString();

        // With neither string given, the request matches every document; the match_all is later
        // replaced only by the similarity handling, never by the text branch, which needs a
        // non-empty query string.
        if (StringUtils.isEmpty(queryString) && StringUtils.isEmpty(similarityQueryString)){
            query = QueryBuilders.matchAll().build()._toQuery();
        }

        if (!StringUtils.isEmpty(queryString)) {
            queryString = queryString.trim();
            // A leading brace after trimming is the only test for JSON, so text that merely begins
            // with "{" is parsed as a JSON request too and fails there if it is not valid.
            if (queryString.startsWith("{")) {
                // the query is json
                SearchRequest parsedRequest = searchBuilder
                    .withJson(new StringReader(queryString))
                    .build();
                // withJson applies the JSON to searchBuilder itself, and the built copy is only
                // inspected: a JSON post_filter or track_total_hits turns off the automatic
                // subject filter or hit tracking added at the end.
                useSubjectFilter = parsedRequest.postFilter() == null;
                useMriTrackHits = parsedRequest.trackTotalHits() == null;
                // Paging from the JSON is moved into searchOptions as strings, e.g.
                // "size":20,"from":40 sets limit "20" and offset "40", and is then cleared on the
                // builder so the request itself carries no size or from.
                Integer size = parsedRequest.size();
                if (size != null) {
                    searchOptions.setLimit(size.toString());
                }
                Integer offset = parsedRequest.from();
                if (offset != null) {
                    searchOptions.setOffset(offset.toString());
                }
                searchBuilder.size(null);
                searchBuilder.from(null);

                // The parsed query is kept as is when no highlight is wanted or when
                // hasNestedHighlighter finds one inside it (it also returns true for a JSON
                // without a query, leaving query null); otherwise QueryHighlighter rebuilds the
                // query from the raw JSON with the snippet highlight.
                if (highlight == null || hasNestedHighlighter(parsedRequest.query())) {
                    //do not wrap the query in Highlighter if doesn't need Highlight
                    //do not wrap the query in Highlighter if there is nested query having with the Highlight
                    query = parsedRequest.query();
                } else {
                    // the highlight is not null so it needs to be wrapped
                    QueryHighlighter highlighter = new QueryHighlighter(highlight);
                    query = highlighter.withJson(queryString);
                }
            } else {
                // Plain text goes into a query_string query, so that query syntax applies, e.g.
                // "title:graph AND year:2020".
                query = QueryBuilders.queryString().query(queryString).build()._toQuery();
            }
        }

        // query is still null when a JSON request had no query part, or when only a similarity
        // query was given; then nothing is set here.
        if (query != null) {
            searchBuilder.query(query);
        }

        if (!StringUtils.isEmpty(similarityQueryString)) {
            // The limit of 2 splits only at the first colon, so "description:cats: and dogs" gives
            // field "description" and text "cats: and dogs"; a string with no colon yields one
            // part and is rejected. Only the whole string is trimmed, not the field name on its
            // own.
            String[] similarityQueryParts = similarityQueryString.trim().split(":", 2);
            if (similarityQueryParts.length != 2) {
                throw new ConnectorUserException("Invalid similarity query format. Expected format: <field>:<text>");
            }
            // propertyResolver decides which names are configured for the index; a null result
            // means the field is unknown to it.
            Property field = propertyResolver.apply(similarityQueryParts[0]);
            if (field == null) {
                throw new ConnectorUserException("Field '" + similarityQueryParts[0] + "' not configured for index " + indexName + ".");
            } else if (field._kind() == Property.Kind.SemanticText) {
                SemanticQuery semanticQuery = new SemanticQuery.Builder()
                    .field(similarityQueryParts[0])
                    .query(similarityQueryParts[1])
                    .build();
                // Copied into a final local because the lambda below cannot capture query, which
                // is reassigned above.
                Query finalQuery = query;
                if (finalQuery == null) {
                    searchBuilder.query(semanticQuery);
                } else {
                    searchBuilder.query(q -> q.bool(b -> b.should(finalQuery, semanticQuery._toQuery())));
                }
            } else {
                // The embedding model check comes before the field type check, so a non-vector
                // field queried without a model reports the missing model first.
                if (embeddingModel == null) {
                    EmbeddingModelUtil.throwNoProvidedEmbeddingModelImplementation();
                }
                // Only dense vector fields can take a knn search here; any other kind is rejected
                // as a user error that names the field.
                if (field._kind() != Property.Kind.DenseVector) {
                    throw new ConnectorUserException("Field '" + similarityQueryParts[0] +
                        "' must be of type 'vector' or 'semantic_text' in order to be used for vector search.");
                }
                // The text is embedded with the configured model, and the vector goes into a
                // top-level knn search beside any query rather than inside it; no k or candidate
                // count is set here.
                Embedding embedding = embeddingModel.embeddingFromText(similarityQueryParts[1]);
                KnnSearch knnSearchQuery = new KnnSearch.Builder()
                    .field(similarityQueryParts[0])
                    .queryVector(embedding.vectorAsList())
                    .build();
                searchBuilder.knn(knnSearchQuery);
            }
        }

        // Statistics come from a build of the request taken before the source setting, post filter
        // and hit tracking are added; none of those affect whether a vector clause is present.
        incrementVectorQueryStatistics(searchBuilder.build(), mri.getPluginConnection());

        // Hits come back without their _source documents.
        searchBuilder.source(new SourceConfig.Builder().fetch(false).build());
        if (useSubjectFilter) {
            setSubjectFilter(searchBuilder, mri);
        }
        // Total hit tracking is turned on only when the iterator asks for it and the JSON did not
        // set track_total_hits itself.
        if (mri.isTrackTotalHits() && useMriTrackHits) {
            searchBuilder.trackTotalHits(new TrackHits.Builder().enabled(true).build());
        }
        return searchBuilder;
    }

    /**
     * Records one vector-query event for each place a vector search is found: a non-empty
     * top-level knn list, a semantic or knn root query, and each bool clause list (should, must,
     * filter, must_not) that holds one. These are checked separately, so one request can record
     * several times. Only direct bool children are examined; a nested root query is checked by
     * recursing on its inner query.
     */
    private static void incrementVectorQueryStatistics(SearchRequest searchRequest, PluginConnection pluginConnection) {
        Consumer<String> vectorQueryRecorder = StatisticsUtil.vectorQueryRecorderFor(pluginConnection.getRepository());
        // A null recorder means no statistics are collected for this repository, so the request is
        // not inspected at all.
        if (vectorQueryRecorder == null) {
            return;
        }

        // A knn section here can come from the similarity query or from the "knn" part of a JSON
        // request.
        if (CollectionUtils.isNotEmpty(searchRequest.knn())) {
            vectorQueryRecorder.accept(ELASTICSEARCH_CONNECTOR_NAME);
        }
        Query query = searchRequest.query();
        if (query != null) {
            if (query.isSemantic() || query.isKnn()) {
                vectorQueryRecorder.accept(ELASTICSEARCH_CONNECTOR_NAME);
            }
            if (query.isBool()) {
                BoolQuery boolQuery = query.bool();
                if (boolQuery.should().stream().anyMatch(q -> q.isSemantic() || q.isKnn())) {
                    vectorQueryRecorder.accept(ELASTICSEARCH_CONNECTOR_NAME);
                }
                if (boolQuery.must().stream().anyMatch(q -> q.isSemantic() || q.isKnn())) {
                    vectorQueryRecorder.accept(ELASTICSEARCH_CONNECTOR_NAME);
                }
                if (boolQuery.filter().stream().anyMatch(q -> q.isSemantic() || q.isKnn())) {
                    vectorQueryRecorder.accept(ELASTICSEARCH_CONNECTOR_NAME);
                }
                if (boolQuery.mustNot().stream().anyMatch(q -> q.isSemantic() || q.isKnn())) {
                    vectorQueryRecorder.accept(ELASTICSEARCH_CONNECTOR_NAME);
                }
            }

            if (query.isNested()) {
                // The nested query is wrapped in a throwaway request for the same index only so
                // this method can inspect it again, e.g. nested containing a bool with a semantic
                // must clause records once through this recursion.
                SearchRequest req = SearchRequest.of(s -> s
                        .index(searchRequest.index())
                        .query(query.nested().query()));
                incrementVectorQueryStatistics(req, pluginConnection);
            }
        }
    }

    /**
     * Extracts a detail error from the {@link ElasticsearchException} if there is one and throws a
     * {@link ConnectorServerException}
     *
     * @param message a human readable message describing the context within which the exception was thrown
     * @param e the {@link Exception} to be wrapped
     * @throws ConnectorServerException always thrown
     * @return null type
     */
    public static <T> T handleElasticsearchException(String message, Exception e) {
        // The generic return type lets callers write return handleElasticsearchException(...) in a
        // method of any return type, even though the method always ends by throwing.
        String specificMessage = null;
        if (e instanceof ElasticsearchException) {
            // Reading the server's error body is guarded so that any failure while walking
            // response, error and root cause is only logged, and the exception's own message is
            // used instead.
            try {
                ElasticsearchException elasticException = (ElasticsearchException) e;
                List<ErrorCause> rootCause = elasticException.response().error().rootCause();
                if (rootCause != null && !rootCause.isEmpty()) {
                    // Only the first root cause is reported, rendered through its toString.
                    specificMessage = rootCause.get(0).toString();
                }
            } catch (Exception ex) {
                logger.error("Could not parse error response from ES due to: ", ex);
            }
        }
        if (specificMessage == null) {
            specificMessage = e.getMessage();
        }
        // Joins context and detail, e.g. "Unable to index" with a root cause gives "Unable to
        // index: <cause text>", and keeps the original exception as the cause.
        throw new ConnectorServerException(message + ": " + specificMessage, e);
    }

    /**
     * Parses a JSON Object into {@code Map<String, JsonData>} where the key is the field's name form the
     * document and the value the JSON part after that field.
     * @param json a valid JSON string.
     * @return a {@code HashMap<String, JsonData>}
     * @throws IllegalArgumentException in case the provided {@link Object object} is not a JSON.
     *
     */
    public static Map<String, JsonData> parseJson(@Nullable Object json) {
        // Results differ in kind: a null input gets Collections.emptyMap(), which cannot be
        // modified, while every other accepted input gets a fresh HashMap.
        HashMap<String, JsonData> jsonDataMap = new HashMap<>();
        if (json instanceof Map) {
            convertJSONDataIntoMap(json, jsonDataMap);
        } else if (json instanceof String) {
            try {
                // Strings are parsed with json-simple; if the text is valid JSON but not an
                // object, e.g. "[1,2]" or "42", the empty map is returned rather than an error.
                json = new JSONParser().parse((String) json);
                if (json instanceof Map) {
                    convertJSONDataIntoMap(json, jsonDataMap);
                }
            } catch (ParseException e) {
                // The ParseException is not attached, so only this fixed message reaches the
                // caller.
                throw new IllegalArgumentException("Not a valid JSON string");
            }
        } else if (json == null) {
            return Collections.emptyMap();
        } else {
            throw new IllegalArgumentException("Not a JSON object");
        }
        return jsonDataMap;
    }

    /**
     * This method takes an {@link JsonpSerializable original object} and return its String JSON representation.
     * @param value an instance of {@link JsonpSerializable}
     * @return {@link String} - a JSON String representation of the provided object
     *
     */
    public static String parseAsJson(JsonpSerializable value) {
        // JsonpUtils writes the JSON form into the given StringBuilder, which is then returned as
        // text; ToStringMapper is resolved from this same package.
        return JsonpUtils.toString(value, ToStringMapper.INSTANCE, new StringBuilder()).toString();
    }

    /**
     * Builds a header and then one line per failed item; when no item failed, the result is just
     * "failure in bulk execution:".
     */
    public static String buildFailureMessage(BulkResponse response) {
        List<BulkResponseItem> responses = response.items();
        StringBuilder sb = new StringBuilder();
        sb.append("failure in bulk execution:");
        // i is the item's position in the bulk response, which follows the order of operations in
        // the request, e.g. "[3]: index [books], type [index], id [42], message [...]".
        for (int i = 0; i < responses.size(); i++) {
            BulkResponseItem item = responses.get(i);
            if (item.error() != null) {
                sb.append("\n[").append(i).append("]: index [").append(item.index()).append("], type [").append(item.operationType())
                        .append("], id [").append(item.id()).append("], message [").append(item.error())
                        .append("]");
            }
        }
        return sb.toString();
    }

    /**
     * Adds every entry of the source map to the destination map. Nested, object and geo point properties that are
     * not already wrapped are rebuilt as wrapped properties, with their own sub-properties processed the same way
     * at any level of nesting. All other properties are added as is.
     * @param source a Map of (String,Property) containing the properties to copy
     * @param destination the map where the resulting properties are put
     */
    public static void addMutableProperties(Map<String, Property> source, Map<String, Property> destination) {
        // Entries are written under the same key, so a key already present in destination is
        // overwritten.
        for (Map.Entry<String, Property> entry : source.entrySet()) {
            Property prop = entry.getValue();
            // Properties that are already wrapped are copied as they are, without descending into
            // their sub-properties.
            if ((prop.isNested() || prop.isObject() || prop.isGeoPoint()) && !(prop instanceof GraphDBPropertyWrapper)) {
                // Rebuilding keeps only the sub-properties: a nested or object property is rebuilt
                // without its other settings such as enabled, and a geo point is rebuilt with
                // store unset and an empty settings map.
                HashMap<String, Property> newMap = new HashMap<>();
                if (prop.isNested()) {
                    NestedProperty nested = prop.nested();
                    addMutableProperties(nested.properties(), newMap);
                    destination.put(entry.getKey(), buildNestedProperty(newMap));
                } else if (prop.isObject()) {
                    ObjectProperty obj = prop.object();
                    addMutableProperties(obj.properties(), newMap);
                    destination.put(entry.getKey(), buildObjectProperty(newMap));
                } else {
                    GeoPointProperty geo = prop.geoPoint();
                    addMutableProperties(geo.properties(), newMap);
                    destination.put(entry.getKey(), buildGeopointProperty(newMap, null, Collections.emptyMap()));
                }
            } else {
                destination.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * @param type the type of the property that we want to build
     * @return a Property with the same type as the string
     * @throws IllegalArgumentException in case the provided {@link String type} is invalid.
     *                                  (the method throws a NPE for certain values)
     */
    public static Property buildProperty(String type, VectorBuilder vectorBuilder, Map<String, Property> properties) {
        // Passes null for index and stored, so both stay unset, and an empty settings map, so
        // every setting read from it is null; kinds that need a setting, such as the scaled
        // float's scaling factor or aggregate metric's metrics, then throw NullPointerException.
        return buildProperty(type, false, null, null, null, null, vectorBuilder, properties, Collections.emptyMap());
    }

    /**
     * The primitive index and stored values are boxed and so always set, and the null sub-property
     * map makes nested, object and geo point kinds start with an empty map.
     */
    public static Property buildProperty(String type, boolean fielddata, boolean index, boolean stored,
                                         String format, String analyzer, VectorBuilder vectorBuilder,
                                         Map<String, ?> nativeSettings) {
        return buildProperty(type, fielddata, index, stored, format, analyzer, vectorBuilder, null, nativeSettings);
    }

    /**
     * Fills the builder for the kind named by type from the arguments and nativeSettings. Settings
     * are read with direct casts, so a value of the wrong Java type, e.g. the string "true" for
     * doc_values, throws ClassCastException; absent keys give null, which leaves that builder
     * setting unset. Arguments a kind has no use for, such as analyzer for numbers, are ignored.
     */
    private static Property buildProperty(String type, boolean fielddata, Boolean index, Boolean stored,
                                          String format, String analyzer, VectorBuilder vectorBuilder,
                                          Map<String, Property> properties, Map<String, ?> nativeSettings) {
        // A name missing from the map becomes _Custom, which has no case and reaches the default
        // branch, e.g. "strng" throws IllegalArgumentException "Unknown property type strng".
        Property.Kind kind = PROPERTY_KIND_MAP.get(type);
        if (kind == null) {
            kind = Property.Kind._Custom;
        }
        switch (kind) {
            case AggregateMetricDouble: {
                // default_metric and metrics are required; a missing metrics throws NullPointerException.
                AggregateMetricDoubleProperty.Builder builder = new AggregateMetricDoubleProperty.Builder()
                        .defaultMetric((String) nativeSettings.get("default_metric"))
                        .metrics((List<String>) nativeSettings.get("metrics"));
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                return builder.build()._toProperty();
            }
            case Binary: {
                BinaryProperty.Builder builder = new BinaryProperty.Builder();
                addCopyToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case Boolean: {
                BooleanProperty.Builder builder = new BooleanProperty.Builder().index(index).store(stored);
                addCopyToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case Byte: {
                // Numeric kinds follow one pattern: index and store come from the arguments,
                // coerce and ignore_malformed from the settings, and then copy_to, ignore_above,
                // meta and doc_values are added.
                ByteNumberProperty.Builder builder = new ByteNumberProperty.Builder()
                        .index(index)
                        .store(stored)
                        .coerce((Boolean) nativeSettings.get(COERCE))
                        .ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED));
                addCopyToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case Completion: {
                CompletionProperty.Builder builder = new CompletionProperty.Builder().analyzer(analyzer);
                addCopyToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case DateNanos: {
                // format is passed straight through, e.g. "yyyy-MM-dd", and a null format leaves
                // it unset.
                DateNanosProperty.Builder builder = new DateNanosProperty.Builder()
                        .index(index)
                        .store(stored)
                        .format(format)
                        .ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED));
                addCopyToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case Date: {
                DateProperty.Builder builder = new DateProperty.Builder()
                        .index(index)
                        .store(stored)
                        .format(format)
                        .ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED));
                addCopyToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case DateRange: {
                DateRangeProperty.Builder builder = new DateRangeProperty.Builder()
                        .index(index)
                        .store(stored)
                        .coerce((Boolean) nativeSettings.get(COERCE))
                        .format(format);
                addCopyToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case DenseVector: {
                DenseVectorProperty.Builder builder = new DenseVectorProperty.Builder()
                    .index(index);
                Object similarity = nativeSettings.get(SIMILARITY);
                // valueOf needs the exact Java constant name of DenseVectorSimilarity; any other
                // string throws IllegalArgumentException.
                if (similarity != null) {
                    builder.similarity(DenseVectorSimilarity.valueOf((String) similarity));
                }
                // An explicit dims value wins and must be an Integer; without it the dimension
                // comes from the embedding model, e.g. a model of dimension 384 gives dims 384,
                // and with no model the error helper is called.
                if (!nativeSettings.containsKey("dims")) {
                    if (vectorBuilder == null) {
                        EmbeddingModelUtil.throwNoProvidedEmbeddingModelImplementation();
                    }
                    builder.dims(vectorBuilder.embeddingModelDimension());
                } else {
                    builder.dims(((Integer) nativeSettings.get("dims")).intValue());
                }
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                return builder.build()._toProperty();
            }
            case Double: {
                DoubleNumberProperty.Builder builder = new DoubleNumberProperty.Builder()
                    .index(index)
                    .store(stored)
                    .ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED))
                    .coerce((Boolean) nativeSettings.get(COERCE));
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                addCopyToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case DoubleRange: {
                DoubleRangeProperty.Builder builder = new DoubleRangeProperty.Builder()
                        .index(index)
                        .store(stored)
                        .coerce((Boolean) nativeSettings.get(COERCE));
                addCopyToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case DynamicType: {
                // The dynamic kind takes the widest set of settings here, combining numeric, date
                // and text ones plus eager_global_ordinals.
                DynamicProperty.Builder builder = new DynamicProperty.Builder()
                        .index(index)
                        .store(stored)
                        .ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED))
                        .format(format)
                        .coerce((Boolean) nativeSettings.get(COERCE))
                        .analyzer(analyzer);
                addCopyToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                builder.eagerGlobalOrdinals((Boolean) nativeSettings.get(EAGER_GLOBAL_ORDINALS));
                return builder.build()._toProperty();
            }
            case Alias: {
                FieldAliasProperty.Builder builder = new FieldAliasProperty.Builder();
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                return builder.build()._toProperty();
            }
            case Flattened: {
                // Unlike most kinds, it takes no store, copy_to or ignore_malformed, and
                // similarity is passed as a plain string.
                FlattenedProperty.Builder builder = new FlattenedProperty.Builder()
                        .index(index)
                        .docValues((Boolean) nativeSettings.get(DOC_VALUES))
                        .similarity((String) nativeSettings.get(SIMILARITY))
                        .eagerGlobalOrdinals((Boolean) nativeSettings.get(EAGER_GLOBAL_ORDINALS));
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                return builder.build()._toProperty();
            }
            case Float: {
                FloatNumberProperty.Builder builder = new FloatNumberProperty.Builder()
                        .ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED))
                        .index(index)
                        .coerce((Boolean) nativeSettings.get(COERCE))
                        .store(stored);
                addCopyToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case FloatRange: {
                FloatRangeProperty.Builder builder = new FloatRangeProperty.Builder()
                        .index(index)
                        .store(stored)
                        .coerce((Boolean) nativeSettings.get(COERCE));
                addCopyToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case GeoPoint: {
                // Geo point, nested and object go through the shared helpers, so the result is
                // wrapped with its sub-property map in the same form that addMutableProperties
                // produces.
                return buildGeopointProperty(properties, stored, nativeSettings);
            }
            case GeoShape: {
                GeoShapeProperty.Builder builder = new GeoShapeProperty.Builder()
                        .ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED))
                        .coerce((Boolean) nativeSettings.get(COERCE))
                        .store(stored);
                addCopyToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case HalfFloat: {
                HalfFloatNumberProperty.Builder builder = new HalfFloatNumberProperty.Builder()
                        .index(index)
                        .store(stored)
                        .ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED))
                        .coerce((Boolean) nativeSettings.get(COERCE));
                addCopyToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case Histogram: {
                HistogramProperty.Builder builder = new HistogramProperty.Builder()
                        .ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED));
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                return builder.build()._toProperty();
            }
            case Integer: {
                IntegerNumberProperty.Builder builder = new IntegerNumberProperty.Builder()
                        .index(index)
                        .store(stored)
                        .ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED))
                        .coerce((Boolean) nativeSettings.get(COERCE));
                addCopyToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case IntegerRange: {
                IntegerRangeProperty.Builder builder = new IntegerRangeProperty.Builder()
                        .index(index)
                        .coerce((Boolean) nativeSettings.get(COERCE))
                        .store(stored);
                addCopyToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case Ip: {
                IpProperty.Builder builder = new IpProperty.Builder()
                        .ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED))
                        .index(index)
                        .store(stored);
                addCopyToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case IpRange: {
                IpRangeProperty.Builder builder = new IpRangeProperty.Builder()
                        .index(index)
                        .coerce((Boolean) nativeSettings.get(COERCE))
                        .store(stored);
                addCopyToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case Join: {
                JoinProperty.Builder builder = new JoinProperty.Builder()
                        .eagerGlobalOrdinals((Boolean) nativeSettings.get(EAGER_GLOBAL_ORDINALS));
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                return builder.build()._toProperty();
            }
            case Keyword: {
                KeywordProperty.Builder builder = new KeywordProperty.Builder()
                        .index(index)
                        .store(stored);
                addCopyToProperty(builder, nativeSettings);
                Object similarity = nativeSettings.get(SIMILARITY);
                if (similarity != null) {
                    builder.similarity((String) similarity);
                }
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                builder.eagerGlobalOrdinals((Boolean) nativeSettings.get(EAGER_GLOBAL_ORDINALS));
                // IndexOptions.valueOf needs the exact Java constant name; any other value throws
                // IllegalArgumentException.
                if (nativeSettings.get(INDEX_OPTIONS) != null) {
                    builder.indexOptions(IndexOptions.valueOf((String) nativeSettings.get(INDEX_OPTIONS)));
                }
                builder.normalizer((String) nativeSettings.get(NORMALIZER));
                builder.norms((Boolean) nativeSettings.get(NORMS));
                return builder.build()._toProperty();
            }
            case Long: {
                LongNumberProperty.Builder builder = new LongNumberProperty.Builder()
                        .index(index)
                        .store(stored)
                        .ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED))
                        .coerce((Boolean) nativeSettings.get(COERCE));
                addCopyToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case LongRange: {
                LongRangeProperty.Builder builder = new LongRangeProperty.Builder()
                        .index(index)
                        .coerce((Boolean) nativeSettings.get(COERCE))
                        .store(stored);
                addCopyToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case MatchOnlyText: {
                // Only copy_to is applied, as a list or a single name; index, store, analyzer,
                // ignore_above and meta are not set for this kind.
                MatchOnlyTextProperty.Builder builder = new MatchOnlyTextProperty.Builder();
                Object copyTo = nativeSettings.get(COPY_TO);
                if (copyTo != null) {
                    if (copyTo instanceof List) {
                        builder.copyTo((List) copyTo);
                    } else {
                        builder.copyTo((String) copyTo);
                    }
                }
                return builder.build()._toProperty();
            }
            case Murmur3: {
                Murmur3HashProperty.Builder builder = new Murmur3HashProperty.Builder()
                        .store(stored);
                addCopyToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case Nested: {
                return buildNestedProperty(properties);
            }
            case Object: {
                return buildObjectProperty(properties, nativeSettings);
            }
            case Percolator: {
                PercolatorProperty.Builder builder = new PercolatorProperty.Builder();
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                return builder.build()._toProperty();
            }
            case Point: {
                PointProperty.Builder builder = new PointProperty.Builder()
                        .ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED))
                        .store(stored);
                addCopyToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case RankFeature: {
                RankFeatureProperty.Builder builder = new RankFeatureProperty.Builder();
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                return builder.build()._toProperty();
            }
            case RankFeatures: {
                RankFeaturesProperty.Builder builder = new RankFeaturesProperty.Builder();
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                return builder.build()._toProperty();
            }
            case ScaledFloat: {
                ScaledFloatNumberProperty.Builder builder = new ScaledFloatNumberProperty.Builder()
                        .index(index)
                        .store(stored)
                        .ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED))
                        .coerce((Boolean) nativeSettings.get(COERCE));
                addCopyToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                // scaling_factor is read through toString, so 100, 100.0 or "100" all give 100.0;
                // a missing key throws NullPointerException.
                builder.scalingFactor(Double.valueOf(nativeSettings.get("scaling_factor").toString()));
                return builder.build()._toProperty();
            }
            case SearchAsYouType: {
                SearchAsYouTypeProperty.Builder builder = new SearchAsYouTypeProperty.Builder()
                        .index(index)
                        .store(stored)
                        .analyzer(analyzer);
                addCopyToProperty(builder, nativeSettings);
                Object similarity = nativeSettings.get(SIMILARITY);
                if (similarity != null) {
                    builder.similarity((String) similarity);
                }
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                return builder.build()._toProperty();
            }
            case SemanticText: {
                // Only meta, inference_id and search_inference_id are read; the other arguments
                // are ignored.
                SemanticTextProperty.Builder builder = new SemanticTextProperty.Builder();
                addInferenceAndMetaFromNativeSettings(builder, nativeSettings);
                return builder.build()._toProperty();
            }
            case Shape: {
                ShapeProperty.Builder builder = new ShapeProperty.Builder()
                        .ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED))
                        .coerce((Boolean) nativeSettings.get(COERCE))
                        .store(stored);
                addCopyToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case Short: {
                ShortNumberProperty.Builder builder = new ShortNumberProperty.Builder()
                        .index(index)
                        .store(stored)
                        .ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED))
                        .coerce((Boolean) nativeSettings.get(COERCE));
                addCopyToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case Text: {
                TextProperty.Builder builder = new TextProperty.Builder().index(index).store(stored).analyzer(analyzer);
                // fielddata is set only when true, so false leaves it unset rather than explicitly
                // off.
                if (fielddata) {
                    builder.fielddata(true);
                }
                addCopyToProperty(builder, nativeSettings);
                Object similarity = nativeSettings.get(SIMILARITY);
                if (similarity != null) {
                    builder.similarity((String) similarity);
                }
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.indexPhrases((Boolean) nativeSettings.get(INDEX_PHRASES));
                // index_prefixes must be a map of Integer values; min_chars and max_chars are each
                // set only when present, e.g. {"min_chars":2} sets just the minimum.
                Object prefixes = nativeSettings.get(INDEX_PREFIXES);
                if (prefixes != null) {
                    TextIndexPrefixes.Builder prefBuilder = new TextIndexPrefixes.Builder();
                    Map<String, Integer> prefMap = (Map<String, Integer>) prefixes;
                    if (prefMap.containsKey("max_chars")) {
                        prefBuilder.maxChars(prefMap.get("max_chars"));
                    }
                    if (prefMap.containsKey("min_chars")) {
                        prefBuilder.minChars(prefMap.get("min_chars"));
                    }
                    builder.indexPrefixes(prefBuilder.build());
                }
                builder.searchAnalyzer((String) nativeSettings.get(SEARCH_ANALYZER));
                builder.positionIncrementGap((Integer) nativeSettings.get(POSITION_INCREMENT_GAP));
                builder.norms((Boolean) nativeSettings.get(NORMS));
                builder.eagerGlobalOrdinals((Boolean) nativeSettings.get(EAGER_GLOBAL_ORDINALS));
                if (nativeSettings.get(INDEX_OPTIONS) != null) {
                    builder.indexOptions(IndexOptions.valueOf((String) nativeSettings.get(INDEX_OPTIONS)));
                }
                return builder.build()._toProperty();
            }
            case TokenCount: {
                TokenCountProperty.Builder builder = new TokenCountProperty.Builder()
                        .index(index)
                        .store(stored)
                        .analyzer(analyzer);
                addCopyToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case UnsignedLong: {
                UnsignedLongNumberProperty.Builder builder = new UnsignedLongNumberProperty.Builder()
                        .index(index)
                        .store(stored)
                        .ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED))
                        .coerce((Boolean) nativeSettings.get(COERCE));
                addCopyToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case Version: {
                VersionProperty.Builder builder = new VersionProperty.Builder()
                        .store(stored);
                addCopyToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            case Wildcard: {
                WildcardProperty.Builder builder = new WildcardProperty.Builder()
                        .store(stored);
                addCopyToProperty(builder, nativeSettings);
                addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
                builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return builder.build()._toProperty();
            }
            default:
                // Reached by _Custom and by any kind that has no case above.
                throw new IllegalArgumentException("Unknown property type " + type);
        }
    }

    private static void setSubjectFilter(SearchRequest.Builder searchBuilder, MasterResultIterator mri) {
        // A subject filter id of 0 means no filter; otherwise that entity is turned into its
        // string form and used as the single id of an ids query.
        if (mri.getEntitySubjectFilter() != 0) {
            IdsQuery idsQuery = QueryBuilders.ids()
                    .values(EntitiesUtil.valueToString(mri.getEntities().get(mri.getEntitySubjectFilter())))
                    .build();
            // As a post_filter it narrows the returned hits after the query and any aggregations
            // have run, without changing scores.
            searchBuilder.postFilter(idsQuery._toQuery());
        }
    }

    private static Highlight buildHighlight(SearchOptions searchOptions) {
        Highlight.Builder highlightBuilder = new Highlight.Builder();
        // One wildcard entry highlights every field that matched, with matched_fields also set to
        // "*".
        highlightBuilder.fields(List.of(new NamedValue<>("*",
                new HighlightField.Builder().matchedFields("*").build())));
        highlightBuilder.preTags(searchOptions.snippetPre);
        highlightBuilder.postTags(searchOptions.snippetPost);
        // A snippet size of 0 or less leaves the fragment size to the server default.
        if(searchOptions.snippetSize > 0) {
            highlightBuilder.fragmentSize(searchOptions.snippetSize);
        }
        return highlightBuilder.build();
    }

    /**
     * Reports whether a query already carries its own highlight inside nested inner_hits, so the
     * caller keeps it rather than wrapping it in QueryHighlighter. A null query returns true,
     * which makes the caller keep the null query unchanged.
     */
    private static boolean hasNestedHighlighter(Query query) {
        if (query == null) {
            return true;
        }
        boolean result = false;
        if (query.isNested()) {
            InnerHits hits = query.nested().innerHits();
            if (hits != null) {
                result = hits.highlight() != null;
            }
        } else if (query.isBool()) {
            for (Query q : query.bool().should()) {
                result |= hasNestedHighlighter(q);
            }
            if (!result) {
                for (Query q : query.bool().must()) {
                    result |= hasNestedHighlighter(q);
                }
            }
        }

        return result;
    }

    static {
        // Runs once at class load, before buildProperty can use the map; every Kind value is keyed
        // by its jsonValue.
        PROPERTY_KIND_MAP = new HashMap<>();
        for (Property.Kind type : Property.Kind.values()) {
            PROPERTY_KIND_MAP.put(type.jsonValue(), type);
        }
    }

    /**
     * Applies copy_to as either a list of field names or a single name; any other value type
     * throws ClassCastException. Only core property builders accept it, so other kinds handle
     * copy_to themselves or skip it.
     */
    private static <U extends CorePropertyBase.AbstractBuilder> void addCopyToProperty(U builder, Map<String, ?> nativeSettings) {
        Object copyTo = nativeSettings.get(COPY_TO);
        if (copyTo != null) {
            if (copyTo instanceof List) {
                builder.copyTo((List) copyTo);
            } else {
                builder.copyTo((String) copyTo);
            }
        }
    }

    /**
     * ignore_above is always passed, as null when absent, while meta is set only when present and
     * must be a map of strings.
     */
    private static <U extends PropertyBase.AbstractBuilder> void addIgnoreAboveAndMetaToProperty(U builder, Map<String, ?> nativeSettings) {
        builder.ignoreAbove((Integer) nativeSettings.get(IGNORE_ABOVE));
        Object meta = nativeSettings.get(META);
        if (meta != null) {
            builder.meta((Map<String, String>) meta);
        }
    }

    /**
     * meta and inference_id are set only when present; search_inference_id is left unset when it
     * equals inference_id, e.g. both "model-a" gives only inference_id, while "model-a" and
     * "model-b" set both.
     */
    private static void addInferenceAndMetaFromNativeSettings(SemanticTextProperty.Builder builder, Map<String, ?> nativeSettings) {
        Object meta = nativeSettings.get(META);
        if (meta != null) {
            builder.meta((Map<String, String>) meta);
        }
        Object inferenceId = nativeSettings.get("inference_id");
        if (inferenceId != null) {
            builder.inferenceId((String) inferenceId);
        }
        Object searchInferenceId = nativeSettings.get("search_inference_id");
        if (searchInferenceId != null && !searchInferenceId.equals(inferenceId)) {
            builder.searchInferenceId((String) searchInferenceId);
        }
    }

    /**
     * A null map is replaced by a new empty one before the builder sees it, so the built property
     * and the wrapper are both made from the same non-null map.
     */
    private static Property buildNestedProperty(Map<String, Property> properties) {
        if (properties == null) {
            properties = new HashMap<>();
        }
        NestedProperty.Builder builder = new NestedProperty.Builder().properties(properties);
        return new GraphDBPropertyWrapper(builder.build(), properties);
    }

    private static Property buildGeopointProperty(Map<String, Property> properties, Boolean stored, Map<String, ?> nativeSettings) {
        if (properties == null) {
            properties = new HashMap<>();
        }
        // stored may be null, as addMutableProperties passes it, which leaves store unset.
        GeoPointProperty.Builder builder = new GeoPointProperty.Builder().ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED));
        builder.properties(properties);
        builder.store(stored);
        addCopyToProperty(builder, nativeSettings);
        addIgnoreAboveAndMetaToProperty(builder, nativeSettings);
        builder.docValues((Boolean) nativeSettings.get(DOC_VALUES));
        return new GraphDBPropertyWrapper(builder.build(), properties);
    }

    private static Property buildObjectProperty(Map<String, Property> properties) {
        return buildObjectProperty(properties, Collections.emptyMap());
    }

    /**
     * enabled comes from nativeSettings and is null, and so unset, when reached through the
     * one-argument overload.
     */
    private static Property buildObjectProperty(Map<String, Property> properties, Map<String, ?> nativeSettings) {
        if (properties == null) {
            properties = new HashMap<>();
        }
        ObjectProperty.Builder builder = new ObjectProperty.Builder()
                .properties(properties)
                .enabled((Boolean) nativeSettings.get(ENABLED));
        return new GraphDBPropertyWrapper(builder.build(), properties);
    }

    /**
     * json must be a Map with String keys. Map values become JsonData parsed from their toString
     * text, while every other value, numbers and lists included, becomes a JSON string of its
     * toString, e.g. 5 becomes "5" and true becomes "true".
     */
    private static void convertJSONDataIntoMap(Object json, HashMap<String, JsonData> jsonDataMap) {
        for (Map.Entry<String, ?> entry : ((Map<String, ?>) json).entrySet()) {
            Object value = entry.getValue();
            jsonDataMap.put(entry.getKey(),
                    value instanceof Map
                            ? JsonData.fromJson(value.toString())
                            : JsonData.of(value.toString()));
        }
    }
}
