/*
 * Holds a fixed map from provider name to provider, built once when the registry is constructed.
 * Callers look providers up by name. getProvider fails with a descriptive error on an unknown
 * name, and hasProvider is the check that doesn't throw. defaultRegistry registers the two
 * built-in providers under "bedrock" and "http". close walks every registered provider so their
 * resources are released at shutdown.
 */
package io.obronor.ingest.content.enrich.inference;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Registry of configured inference providers.
 *
 * <p>Provides lookup-by-name to obtain an {@link InferenceProvider} instance.
 * The registry is immutable after construction.</p>
 */
public class InferenceProviderRegistry {

    private final Map<String, InferenceProvider> providers;

    public InferenceProviderRegistry(Map<String, InferenceProvider> providers) {
        // The caller's map is copied before it is wrapped, so later changes to the argument never
        // reach the registry. A null argument fails here with a NullPointerException from the
        // HashMap copy.
        this.providers = Collections.unmodifiableMap(new HashMap<>(providers));
    }

    /**
     * Returns the inference provider with the given name.
     *
     * @param name provider name (bedrock, http)
     * @return the provider instance
     * @throws IllegalArgumentException if no provider with that name exists
     */
    public InferenceProvider getProvider(String name) {
        InferenceProvider p = providers.get(name);
        if (p == null) {
            // The message lists the registered names, so a misspelled provider name can be
            // corrected from the error alone.
            throw new IllegalArgumentException(
                    "Unknown inference provider [" + name + "]. Available: " + providers.keySet());
        }
        return p;
    }

    /**
     * Returns true if a provider with the given name is registered.
     */
    public boolean hasProvider(String name) {
        return providers.containsKey(name);
    }

    /**
     * Returns an unmodifiable view of all registered providers.
     */
    public Map<String, InferenceProvider> getProviders() {
        // Returns the same unmodifiable map the registry uses, so callers can read it but any
        // attempt to change it throws.
        return providers;
    }

    /**
     * Closes every registered provider to release per-provider resources.
     */
    public void close() {
        for (InferenceProvider p : providers.values()) {
            // Each close is guarded on its own, so a RuntimeException from one provider still lets
            // the remaining providers close.
            try {
                p.close();
            } catch (RuntimeException ignored) {
                // best-effort cleanup — don't let one provider's close throw
                // break shutdown
            }
        }
    }

    /**
     * Creates the default registry with the built-in providers: bedrock and http.
     */
    public static InferenceProviderRegistry defaultRegistry() {
        Map<String, InferenceProvider> defaults = new HashMap<>();
        defaults.put("bedrock", new BedrockInferenceProvider());
        defaults.put("http", new HttpInferenceProvider());
        return new InferenceProviderRegistry(defaults);
    }
}
