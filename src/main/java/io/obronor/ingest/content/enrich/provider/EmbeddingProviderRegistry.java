package io.obronor.ingest.content.enrich.provider;

import java.io.Closeable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the available {@link EmbeddingProvider} implementations, keyed by name.
 */
public class EmbeddingProviderRegistry implements Closeable {

    /**
     * The map is an immutable snapshot. The constructor copies it, so later changes to the
     * caller's map are not seen, and getProviders can return it directly.
     */
    private final Map<String, EmbeddingProvider> providers;

    /**
     * Creates a registry from an explicit set of providers.
     */
    public EmbeddingProviderRegistry(Map<String, EmbeddingProvider> providers) {
        this.providers = Collections.unmodifiableMap(new HashMap<>(providers));
    }

    /**
     * Returns the provider with the given name.
     *
     * @throws IllegalArgumentException if no provider with the given name is registered
     */
    public EmbeddingProvider getProvider(String name) {
        // An unregistered name ends in the exception below, which lists the registered names.
        EmbeddingProvider provider = providers.get(name);
        if (provider == null) {
            throw new IllegalArgumentException("Unknown embedding provider [" + name + "]. "
                    + "Available: " + providers.keySet());
        }
        return provider;
    }

    /**
     * Returns whether a provider with the given name is registered.
     */
    public boolean hasProvider(String name) {
        return providers.containsKey(name);
    }

    /**
     * Returns all registered providers.
     */
    public Map<String, EmbeddingProvider> getProviders() {
        return providers;
    }

    @Override
    public void close() {
        // The map is a HashMap, so the order in which providers are closed is unspecified.
        for (EmbeddingProvider provider : providers.values()) {
            try {
                provider.close();
            } catch (RuntimeException e) {
                // ignored so the remaining providers are still closed
            }
        }
    }
}
