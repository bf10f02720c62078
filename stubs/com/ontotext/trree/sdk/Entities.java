// Stand-in for the host's entity pool, which the RDF store that loads the plug-in hands in: RDF
// values under long ids from 1.
package com.ontotext.trree.sdk;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.model.Value;

public class Entities {
    private final List<Value> values = new ArrayList<>();

    /**
     * @return the value under the id, or null for an unknown id
     */
    public Value get(long id) {
        return id < 1 || id > values.size() ? null : values.get((int) id - 1);
    }

    /**
     * @return the id of the value, given anew when the pool does not hold it yet
     */
    public long put(Value value) {
        int index = values.indexOf(value);
        if (index < 0) {
            values.add(value);
            index = values.size() - 1;
        }
        return index + 1;
    }
}
