/*
 * Rewrites a search request's query so that each nested query it reaches asks for highlighted
 * inner hits, all with the one Highlight given at construction. withJson parses the whole request,
 * keeps only its query and hands it to the recursive withHighlight, which rebuilds nested and bool
 * queries and returns every other query unchanged.
 */
package co.elastic.clients.json;

import co.elastic.clients.elasticsearch._types.query_dsl.BoolQuery;
import co.elastic.clients.elasticsearch._types.query_dsl.NestedQuery;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch.core.SearchRequest;
import co.elastic.clients.elasticsearch.core.search.Highlight;
import co.elastic.clients.elasticsearch.core.search.InnerHits;
import co.elastic.clients.util.ApiTypeHelper;

import java.io.StringReader;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Attaches a highlight to the inner hits of nested queries, so that snippets reach nested fields.
 */
class QueryHighlighter {
    /**
     * The same instance is attached to every nested query that is reached.
     */
    private final Highlight highlight;

    QueryHighlighter(Highlight highlight) {
        this.highlight = highlight;
    }

    /**
     * @param json a search request as JSON
     * @return the request's query, with the highlight on every nested query that stands at the top or under
     *         bool should or must clauses at any depth
     */
    Query withJson(String json) {
        return withHighlight(SearchRequest.of(s -> s.withJson(new StringReader(json))).query());
    }

    private Query withHighlight(Query query) {
        // The nested query's own inner query is not walked, so a nested query inside it gets no
        // highlight.
        if (query.isNested()) {
            NestedQuery nested = query.nested();
            // inner_hits settings of the query's own are kept
            InnerHits innerHits = nested.innerHits() == null
                    ? InnerHits.of(h -> h.highlight(highlight))
                    : nested.innerHits().rebuild().highlight(highlight).build();
            return nested.rebuild().innerHits(innerHits).build()._toQuery();
        }
        // Only must and should are walked; filter and must_not are copied as they are, and the
        // bool is rebuilt from its boost, name and minimum_should_match.
        if (query.isBool()) {
            BoolQuery bool = query.bool();
            return BoolQuery.of(b -> b
                    .boost(bool.boost())
                    .queryName(bool.queryName())
                    .minimumShouldMatch(bool.minimumShouldMatch())
                    .filter(bool.filter())
                    .mustNot(bool.mustNot())
                    .should(withHighlight(bool.should()))
                    .must(withHighlight(bool.must())))._toQuery();
        }
        // Any other kind of query comes back as the same instance.
        return query;
    }

    private List<Query> withHighlight(List<Query> queries) {
        // an absent clause stays absent
        return ApiTypeHelper.isDefined(queries)
                ? queries.stream().map(this::withHighlight).collect(Collectors.toList())
                : queries;
    }
}
