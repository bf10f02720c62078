// Stand-in for the host's connection to a repository, which the RDF store that loads the plug-in
// hands in; only the members that the library calls.
package com.ontotext.trree.sdk;

public class PluginConnection {
    private final String repository;
    private final Entities entities;

    public PluginConnection(String repository, Entities entities) {
        this.repository = repository;
        this.entities = entities;
    }

    /**
     * @return the id of the repository this connection belongs to
     */
    public String getRepository() {
        return repository;
    }

    public Entities getEntities() {
        return entities;
    }
}
