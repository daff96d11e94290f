package io.obronor.ingest.content.ontology;

import io.obronor.ingest.content.reference.ContentReferenceRegistry;

import java.util.function.Supplier;

/**
 * Node component through which the import action reaches the plugin's reference registry. The
 * registry is built after this component may already exist, so it is read from the supplier on
 * every call rather than captured once.
 */
public class OntologySources {

    private final Supplier<ContentReferenceRegistry> registry;

    public OntologySources(Supplier<ContentReferenceRegistry> registry) {
        this.registry = registry;
    }

    /** The registry as it stands now; fails when the plugin has not built it yet. */
    public ContentReferenceRegistry registry() {
        ContentReferenceRegistry current = registry.get();
        if (current == null) {
            throw new IllegalStateException("the content reference registry is not built yet, so no ontology can be fetched");
        }
        return current;
    }
}
