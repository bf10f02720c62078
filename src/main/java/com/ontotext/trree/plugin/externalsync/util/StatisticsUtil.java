/*
 * Keeps one vector-query recorder per repository name in a static map that every connection
 * shares.
 */
package com.ontotext.trree.plugin.externalsync.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class StatisticsUtil {
    /**
     * A ConcurrentHashMap, so registering and looking up need no outside locking.
     */
    private static final Map<String, Consumer<String>> VECTOR_QUERY_RECORDERS = new ConcurrentHashMap<>();

    private StatisticsUtil() {}

    /**
     * Registers the recorder that is given the connector name of each vector query run in the repository.
     */
    public static void registerVectorQueryRecorder(String repository, Consumer<String> recorder) {
        // A second registration for the same repository replaces the first.
        VECTOR_QUERY_RECORDERS.put(repository, recorder);
    }

    /**
     * @return the recorder registered for the repository, or null when none is
     */
    public static Consumer<String> vectorQueryRecorderFor(String repository) {
        return VECTOR_QUERY_RECORDERS.get(repository);
    }
}
