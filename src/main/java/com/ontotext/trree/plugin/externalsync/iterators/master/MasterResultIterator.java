/*
 * Holds, unchanged after construction, everything one connector query needs: the plugin
 * connection, the shared SearchOptions, the text or JSON query, the similarity query, the snippet
 * flag, a subject filter and total-hit tracking. Callers read each value through a getter, and
 * getEntities asks the connection every time rather than keeping its own reference.
 */
package com.ontotext.trree.plugin.externalsync.iterators.master;

import com.ontotext.trree.plugin.externalsync.SearchOptions;
import com.ontotext.trree.sdk.Entities;
import com.ontotext.trree.sdk.PluginConnection;

/**
 * The parameters of one connector query.
 */
public class MasterResultIterator {
    private final PluginConnection pluginConnection;
    /**
     * Shared and mutable: building the request may write limit and offset into it.
     */
    private final SearchOptions searchOptions;
    /**
     * Plain query text, the JSON of a whole request, empty, or null.
     */
    private final String queryString;
    /**
     * Given as field:text and split at the first colon; may be null.
     */
    private final String similarityQueryString;
    /**
     * When true, the built request gets a highlight.
     */
    private final boolean snippets;
    private final long entitySubjectFilter;
    private final boolean trackTotalHits;

    /**
     * @param entitySubjectFilter the id of the only entity to return, or 0 for none
     */
    public MasterResultIterator(PluginConnection pluginConnection, SearchOptions searchOptions, String queryString,
                                String similarityQueryString, boolean snippets, long entitySubjectFilter,
                                boolean trackTotalHits) {
        this.pluginConnection = pluginConnection;
        this.searchOptions = searchOptions;
        this.queryString = queryString;
        this.similarityQueryString = similarityQueryString;
        this.snippets = snippets;
        this.entitySubjectFilter = entitySubjectFilter;
        this.trackTotalHits = trackTotalHits;
    }

    public PluginConnection getPluginConnection() {
        return pluginConnection;
    }

    public Entities getEntities() {
        return pluginConnection.getEntities();
    }

    public SearchOptions getSearchOptions() {
        return searchOptions;
    }

    public String getQueryString() {
        return queryString;
    }

    public String getSimilarityQueryString() {
        return similarityQueryString;
    }

    public boolean isSnippets() {
        return snippets;
    }

    public long getEntitySubjectFilter() {
        return entitySubjectFilter;
    }

    public boolean isTrackTotalHits() {
        return trackTotalHits;
    }
}
