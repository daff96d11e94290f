/*
 * Base for embedding providers that hand their work to a skylite-core delegate. embed wraps plain
 * strings as text inputs. embedInputs first checks the configured endpoint, then fetches or builds
 * a delegate from a bounded cache keyed by the subclass's cacheKey, translates each input and
 * calls the delegate. Subclasses opt in to endpoint checks by overriding configuredEndpoint and
 * usesNodeIdentity, and they supply buildDelegate and cacheKey. The key must change whenever the
 * built delegate would, or a stale client is reused. Delegate failures surface as retryable
 * EmbeddingExceptions, and close releases every cached delegate.
 */
package io.obronor.ingest.content.enrich.provider;

import io.obronor.ingest.content.cache.BoundedClientCache;
import io.obronor.ingest.content.cache.CredentialFingerprint;
import io.obronor.ingest.content.source.SourceAccessController;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Shared machinery for provider adapters that delegate to a skylite-core
 * embedding provider.
 *
 * <p>Centralizes the mechanics every such adapter needs: the
 * {@link EmbeddingInput} translation, the
 * {@link io.skylite.core.embeddings.EmbeddingException} → {@link EmbeddingException}
 * retry-hint mapping, a bounded delegate cache, endpoint checks and required
 * {@code provider_config} lookup. Concrete providers supply only their
 * delegate construction ({@link #buildDelegate buildDelegate}) and cache-key
 * composition ({@link #cacheKey cacheKey}).</p>
 */
abstract class AbstractSharedLibEmbeddingProvider implements EmbeddingProvider {

    /** Cache of built delegates — see {@link BoundedClientCache}. */
    private final BoundedClientCache<io.skylite.core.embeddings.EmbeddingProvider> delegates =
            new BoundedClientCache<>("shared-lib embedding delegate");
    /**
     * get() is called on each authorized check rather than once, so the current controller is
     * always used. A supplier that returns null turns authorization off.
     */
    private final Supplier<SourceAccessController> sourceAccess;

    /** Returns the operator-configured endpoint, if any; it is parsed and access-checked. */
    protected String configuredEndpoint(Map<String, String> providerConfig) {
        // The default of null makes checkEndpoint skip every check. Subclasses that accept an
        // endpoint key return its value here.
        return null;
    }

    /** Whether a node identity resolves this provider credential when the config key is absent. */
    protected boolean usesNodeIdentity(Map<String, String> providerConfig) {
        // Consulted only when an endpoint is configured. Returning true adds the HTTPS requirement
        // in checkEndpoint.
        return false;
    }

    /**
     * Steps run in a fixed order: parse, then the HTTPS rule when node identity is in use, then
     * access authorization. validate passes authorize=false, so config checks run without the
     * access controller, while embedInputs passes true. A null or blank endpoint skips all three
     * steps.
     */
    final void checkEndpoint(Map<String, String> providerConfig, boolean authorize) {
        String endpoint = configuredEndpoint(providerConfig);
        if (endpoint != null && !endpoint.isBlank()) {
            URI parsed = ProviderEndpoints.parse(endpoint, "endpoint");
            if (usesNodeIdentity(providerConfig)) {
                ProviderEndpoints.requireHttpsForNodeIdentity(parsed, "endpoint");
            }
            if (authorize) {
                SourceAccessController access = sourceAccess.get();
                // With the no-arg constructor the supplier yields null, so no access control is
                // applied.
                if (access != null) {
                    access.authorize(parsed);
                }
            }
        }
    }

    AbstractSharedLibEmbeddingProvider() {
        this(() -> null);
    }

    AbstractSharedLibEmbeddingProvider(Supplier<SourceAccessController> sourceAccess) {
        // A null supplier is replaced by one that yields null, so checkEndpoint never has to guard
        // against a null supplier.
        this.sourceAccess = sourceAccess == null ? () -> null : sourceAccess;
    }

    @Override
    public List<float[]> embed(List<String> contents, String modelId, int dimensions,
                               String contentType, Map<String, String> providerConfig)
            throws EmbeddingException {
        // Every string becomes a text-only input, and contentType is not consulted, so image
        // content has to arrive through embedInputs.
        List<EmbeddingInput> inputs = new ArrayList<>(contents.size());
        for (String text : contents) {
            inputs.add(EmbeddingInput.text(text));
        }
        return embedInputs(inputs, modelId, dimensions, providerConfig);
    }

    @Override
    public List<float[]> embedInputs(List<EmbeddingInput> inputs, String modelId, int dimensions,
                                     Map<String, String> providerConfig) throws EmbeddingException {
        // The endpoint is checked before the delegate lookup, so a rejected endpoint fails before
        // any client is built or cached.
        checkEndpoint(providerConfig, true);
        io.skylite.core.embeddings.EmbeddingProvider delegate =
                delegate(modelId, dimensions, providerConfig);

        List<io.skylite.core.embeddings.EmbeddingInput> translated = new ArrayList<>(inputs.size());
        for (EmbeddingInput in : inputs) {
            translated.add(translate(in));
        }

        try {
            // Only skylite-core EmbeddingException is mapped here. Any other runtime exception
            // from the delegate passes through unchanged.
            return delegate.embedInputs(translated).vectors();
        } catch (io.skylite.core.embeddings.EmbeddingException e) {
            // Cloud embedding calls are network-bound; treat failures as transient.
            throw new EmbeddingException(name() + " embedding call failed: " + e.getMessage(), e, true);
        }
    }

    /**
     * Returns the cached delegate for {@code cacheKey(...)}, building it on a
     * miss — see {@link BoundedClientCache}. Package-private for tests.
     */
    io.skylite.core.embeddings.EmbeddingProvider delegate(String modelId, int dimensions,
                                                          Map<String, String> providerConfig)
            throws EmbeddingException {
        // The build lambda runs only on a cache miss. If a config change is not reflected in
        // cacheKey, the old delegate is returned.
        return delegates.getOrBuild(cacheKey(modelId, dimensions, providerConfig),
                () -> buildDelegate(modelId, dimensions, providerConfig));
    }

    /** Visible for testing. */
    int cachedDelegateCount() {
        return delegates.size();
    }

    /** Builds one skylite-core delegate. Provider-specific {@code provider_config} keys live here. */
    protected abstract io.skylite.core.embeddings.EmbeddingProvider buildDelegate(
            String modelId, int dimensions, Map<String, String> providerConfig) throws EmbeddingException;

    /**
     * Composes the delegate cache key — MUST include the endpoint plus every
     * {@code provider_config} value that changes the built delegate, so a config
     * change forces a rebuild instead of reusing a stale client.
     */
    protected abstract String cacheKey(String modelId, int dimensions, Map<String, String> providerConfig);

    @Override
    public void close() {
        delegates.close();
    }

    /** Maps the obronor input onto a skylite-core {@link EmbeddingInput} variant. */
    static io.skylite.core.embeddings.EmbeddingInput translate(EmbeddingInput in) {
        // Text plus image maps to the combined variant and image alone maps to the image variant.
        // Everything else becomes a text input built from getText, including an input that has
        // neither.
        boolean hasText = in.hasText();
        boolean hasImage = in.hasImage();
        if (hasText && hasImage) {
            return io.skylite.core.embeddings.EmbeddingInput.textAndImage(
                    in.getText(), in.getImageData(), in.getImageMimeType());
        }
        if (hasImage) {
            return io.skylite.core.embeddings.EmbeddingInput.image(
                    in.getImageData(), in.getImageMimeType());
        }
        return io.skylite.core.embeddings.EmbeddingInput.text(in.getText());
    }

    /** @throws EmbeddingException if {@code key} is missing or blank — called at delegate-build time. */
    static String required(Map<String, String> providerConfig, String key) throws EmbeddingException {
        // A value made only of whitespace counts as missing. Otherwise the value is returned
        // trimmed, so surrounding spaces never reach the delegate.
        String value = providerConfig.get(key);
        if (value == null || value.isBlank()) {
            throw new EmbeddingException("missing required provider_config [" + key + "]");
        }
        return value.trim();
    }

    /**
     * Returns {@code "{staticMarker}|<fingerprint>"} when a secret is supplied, or
     * {@code "{keylessMarker}"} when no secret is present.
     */
    static String credentialKey(String secret, String staticMarker, String keylessMarker) {
        // Example: with markers "key" and "entra", a null or blank secret yields "entra". A secret
        // yields "key|" followed by its fingerprint, so rotating the secret changes the cache key.
        return (secret == null || secret.isBlank())
                ? keylessMarker
                : staticMarker + "|" + CredentialFingerprint.of(secret);
    }
}
