/*
 * Property subclass that pairs the library's variant with a map of sub-properties held outside it.
 */
package com.ontotext.trree.plugin.externalsync.impl.elasticsearch.util;

import co.elastic.clients.elasticsearch._types.mapping.Property;
import co.elastic.clients.elasticsearch._types.mapping.PropertyVariant;

import java.util.Map;

/**
 * A nested, object or geo point property that keeps the map of its sub-properties, the one that the property
 * itself reads, so sub-properties can still be added after the property is built.
 */
public class GraphDBPropertyWrapper extends Property {
    /**
     * Kept by reference, not copied, so entries put through properties() show up when the property
     * is serialised.
     */
    private final Map<String, Property> properties;

    public GraphDBPropertyWrapper(PropertyVariant value, Map<String, Property> properties) {
        super(value);
        this.properties = properties;
    }

    /**
     * @return the mutable map of the sub-properties
     */
    public Map<String, Property> properties() {
        return properties;
    }
}
