/*
 * Converts an RDF4J Value to text through its stringValue.
 */
package com.ontotext.trree.plugin.externalsync.util;

import org.eclipse.rdf4j.model.Value;

public class EntitiesUtil {
    private EntitiesUtil() {}

    /**
     * @return the string form of the value: an IRI's text, a literal's label or a blank node's id
     */
    public static String valueToString(Value value) {
        return value.stringValue();
    }
}
