/*
 * Defines the contract that every ingest embedding provider meets: batch text embedding, typed
 * text, image or multimodal embedding, an optional multi-vector form, configuration checks, a
 * batch-size limit and a close hook. Model, dimensions and provider config are passed on every
 * embedding call rather than fixed on the provider. Through the default methods, a text-only
 * provider needs to implement only name, embed, validate and maxBatchSize. Its typed inputs are
 * then reduced to text and routed through embed.
 */
package io.obronor.ingest.content.enrich.provider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Common interface for embedding providers.
 *
 * <p>Supports image and multimodal inputs. Providers that do not support
 * non-text inputs inherit the default {@code embedInputs} that throws for
 * non-text content. Use {@link #supportsImages()} to determine whether
 * a provider supports non-text content.</p>
 */
public interface EmbeddingProvider {

    /**
     * The name of this provider (e.g., "openai", "http").
     */
    String name();

    /**
     * Embed a list of text strings and return their vector representations.
     *
     * @param texts          list of text strings to embed
     * @param modelId        the model to use
     * @param dimensions     output dimension
     * @param contentType    content type hint (e.g., "text")
     * @param providerConfig provider-specific configuration
     * @return list of embedding vectors, one per input text
     * @throws EmbeddingException if the API call fails
     */
    List<float[]> embed(List<String> texts,
                        String modelId,
                        int dimensions,
                        String contentType,
                        Map<String, String> providerConfig) throws EmbeddingException;

    /**
     * Embed a list of typed inputs (text, image, or multimodal) into vectors.
     *
     * <p>The default implementation extracts text from each input and delegates
     * to {@link #embed}. Providers that support image or multimodal inputs
     * must override this method.</p>
     *
     * @param inputs         list of typed inputs
     * @param modelId        the model to use
     * @param dimensions     output dimension
     * @param providerConfig provider-specific configuration
     * @return list of embedding vectors, one per input
     * @throws EmbeddingException if inputs contain non-text types this provider does not support
     */
    default List<float[]> embedInputs(List<EmbeddingInput> inputs,
                                      String modelId,
                                      int dimensions,
                                      Map<String, String> providerConfig) throws EmbeddingException {
        // The text list is built in input order, so the vectors returned by embed line up index by
        // index with inputs.
        List<String> texts = new ArrayList<>();
        for (EmbeddingInput input : inputs) {
            // Any input without text, or with an image beside its text, aborts the whole call
            // before anything is sent, so one image or multimodal input fails a batch that is
            // otherwise all text, rather than losing its image.
            if (!input.hasText() || input.hasImage()) {
                throw new EmbeddingException("Provider [" + name()
                    + "] does not support image or multimodal inputs. "
                    + "Override embedInputs() to handle non-text content types.");
            }
            texts.add(input.getText());
        }
        // The content type is fixed to "text", since only text strings reach embed by this point.
        return embed(texts, modelId, dimensions, "text", providerConfig);
    }

    /**
     * Embed inputs and return each input's list of token vectors rather than a single
     * pooled vector.
     *
     * <p>The default throws: only providers that can serve a multi-vector
     * contract override it. The result list is index-aligned with {@code inputs}.</p>
     *
     * @throws EmbeddingException on transport/validation failure, or always for a
     *         provider that does not implement the multi-vector contract
     * @see #supportsImages()
     */
    default List<List<float[]>> embedInputsMultiVector(List<EmbeddingInput> inputs,
                                                       String modelId,
                                                       int dimensions,
                                                       Map<String, String> providerConfig) throws EmbeddingException {
        // Fails regardless of the inputs, so a provider without an override rejects even an empty
        // list.
        throw new EmbeddingException("Provider [" + name()
            + "] does not support multi-vector (token / late-interaction) embeddings. "
            + "Use multi_vector.mode=collect with a single-vector model, or an HTTP "
            + "ColBERT-style endpoint.");
    }

    /**
     * Validate that the provider configuration is correct (e.g., API key present).
     *
     * @throws IllegalArgumentException if configuration is invalid
     */
    void validate(String modelId, int dimensions, String contentType, Map<String, String> providerConfig);

    /**
     * Whether this provider can process image or multimodal content types.
     *
     * @return true if this provider supports non-text inputs
     */
    default boolean supportsImages() {
        // False by default. HttpProvider overrides it to true; OpenAiProvider keeps this default.
        return false;
    }

    /**
     * The maximum number of texts this provider can embed in a single API call.
     */
    int maxBatchSize();

    /**
     * Release any resources held by this provider.
     */
    default void close() {
    }
}
