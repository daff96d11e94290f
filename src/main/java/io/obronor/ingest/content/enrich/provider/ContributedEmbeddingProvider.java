/*
 * Lets an ingest-side embedding provider serve callers of the skylite embedding interface. Each
 * call to the two-argument embedInputs first converts the skylite inputs into ingest inputs. It
 * then passes the request's model, dimensions and provider config through to the delegate and
 * wraps the returned vectors in an EmbeddingResult. Batch size, image support and validation defer
 * to the delegate. The model and dimension getters report no default, because every setting
 * arrives with each request.
 */
package io.obronor.ingest.content.enrich.provider;

import io.skylite.core.embeddings.EmbeddingRequest;
import io.skylite.core.embeddings.EmbeddingResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Adapts {@link io.obronor.ingest.content.enrich.provider.EmbeddingProvider} to
 * {@link io.skylite.core.embeddings.EmbeddingProvider}.
 * Its {@link #embedInputs(List, EmbeddingRequest)} is the embed path.
 *
 * <ul>
 *   <li><b>Per-call settings.</b> Model, dimensions and provider config come from
 *       each {@link EmbeddingRequest}; {@link #embedInputs(List, EmbeddingRequest)}
 *       forwards them to the delegate's {@code embedInputs}.</li>
 *   <li><b>Exceptions.</b> The delegate's {@link EmbeddingException} is translated
 *       into {@link io.skylite.core.embeddings.EmbeddingException}, keeping its
 *       message, cause and retryable flag.</li>
 * </ul>
 *
 * <p>The settings-less {@link #embedInputs(List)} always throws, since there is
 * no model or provider config to embed with.
 */
public final class ContributedEmbeddingProvider implements io.skylite.core.embeddings.EmbeddingProvider {

    /**
     * Never null. It is reported by name() and placed in the error thrown by the settings-less
     * embedInputs.
     */
    private final String name;
    private final EmbeddingProvider delegate;

    /** Wraps an already-built provider under the given name. */
    public ContributedEmbeddingProvider(String name, EmbeddingProvider delegate) {
        // Both arguments are checked here, so a missing name or delegate fails at construction
        // rather than on the first embed call.
        this.name = Objects.requireNonNull(name, "name");
        this.delegate = Objects.requireNonNull(delegate, "delegate");
    }

    /** The wrapped ingest-side provider. */
    public EmbeddingProvider delegate() {
        return delegate;
    }

    @Override
    public EmbeddingResult embedInputs(List<io.skylite.core.embeddings.EmbeddingInput> inputs)
        throws io.skylite.core.embeddings.EmbeddingException {
        throw new io.skylite.core.embeddings.EmbeddingException("embedding provider ["
            + name + "] is configured per call; call embedInputs(inputs, EmbeddingRequest) carrying the same"
            + " [model_id] and [provider_config] the ingest pipeline embeds with");
    }

    public EmbeddingResult embedInputs(List<io.skylite.core.embeddings.EmbeddingInput> inputs, EmbeddingRequest request)
        throws io.skylite.core.embeddings.EmbeddingException {
        try {
            // translate keeps input order, and the delegate contract returns one vector per input,
            // so vector i belongs to inputs.get(i).
            List<float[]> vectors = delegate.embedInputs(
                translate(inputs),
                request.modelId(),
                request.dimensions(),
                request.providerConfig());
            return EmbeddingResult.of(vectors);
        } catch (EmbeddingException e) {
            // Only the delegate's checked EmbeddingException is converted; runtime exceptions from
            // translate or the delegate pass through unchanged.
            throw new io.skylite.core.embeddings.EmbeddingException(e.getMessage(), e, e.isRetryable());
        }
    }

    /**
     * The content type comes from the request here, although embedInputs does not forward one; the
     * delegate checks it against its own rules, e.g. OpenAiProvider rejects anything other than
     * "text".
     */
    public void validate(EmbeddingRequest request) {
        delegate.validate(
            request.modelId(),
            request.dimensions(),
            request.contentType(),
            request.providerConfig());
    }

    public int maxBatchSize() {
        return delegate.maxBatchSize();
    }

    public boolean supportsImages() {
        return delegate.supportsImages();
    }

    public int dimension() {
        // Per-call model/dimension configuration: there is no provider default to
        // report.
        return 0;
    }

    /**
     * Empty for the same reason dimension() returns 0: the model is chosen per request.
     */
    public String modelId() {
        return "";
    }

    public String name() {
        return name;
    }

    public void close() {
        // Does not close the delegate.
    }

    private static List<io.obronor.ingest.content.enrich.provider.EmbeddingInput> translate(
        List<io.skylite.core.embeddings.EmbeddingInput> inputs
    ) {
        List<io.obronor.ingest.content.enrich.provider.EmbeddingInput> translated = new ArrayList<>(inputs.size());
        for (io.skylite.core.embeddings.EmbeddingInput input : inputs) {
            // Text plus image becomes multimodal and image alone becomes image. Everything else
            // falls to the text branch, including an input with neither text nor image.
            if (input.hasImage() && input.hasText()) {
                translated.add(io.obronor.ingest.content.enrich.provider.EmbeddingInput.multimodal(
                    input.getText(), input.getImageBytes(), input.getImageMimeType()));
            } else if (input.hasImage()) {
                translated.add(io.obronor.ingest.content.enrich.provider.EmbeddingInput.image(
                    input.getImageBytes(), input.getImageMimeType()));
            } else {
                translated.add(io.obronor.ingest.content.enrich.provider.EmbeddingInput.text(input.getText()));
            }
        }
        return translated;
    }
}
