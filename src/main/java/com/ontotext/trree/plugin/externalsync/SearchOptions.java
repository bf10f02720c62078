/*
 * Carries highlight tags, fragment size and paging as public mutable fields; tags default to <em>
 * and </em>, snippetSize to 0, and limit and offset stay null until set.
 */
package com.ontotext.trree.plugin.externalsync;

/**
 * The snippet and paging options of one connector query.
 */
public class SearchOptions {
    public String snippetPre = "<em>";
    public String snippetPost = "</em>";
    public int snippetSize;
    public String limit;
    public String offset;

    public void setLimit(String limit) {
        this.limit = limit;
    }

    public void setOffset(String offset) {
        this.offset = offset;
    }
}
