package io.obronor.ingest.content.enrich.inference;

import java.util.List;
import java.util.Map;

/**
 * Provider interface for inference backends. Each implementation adapts a
 * specific inference backend (e.g. Bedrock, HTTP endpoint) to a common
 * interface.
 *
 * @see InferenceInput
 * @see InferenceOutput
 * @see InferenceResult
 */
public interface InferenceProvider {

    /**
     * The unique name of this provider (e.g. "bedrock", "http").
     *
     * @return the provider name
     */
    String name();

    /**
     * Run inference for a batch of inputs.
     *
     * @param inputs         the inputs to process
     * @param modelId        the model ID to use
     * @param taskType       the task type (e.g. "ocr", "caption", "rerank")
     * @param providerConfig additional provider-specific configuration
     * @return the inference result containing one output per input, in order
     * @throws InferenceException if the inference call fails
     */
    InferenceResult infer(List<InferenceInput> inputs, String modelId,
                          String taskType, Map<String, String> providerConfig)
            throws InferenceException;

    /**
     * Validate provider configuration.
     *
     * @param modelId        the model ID to validate
     * @param taskType       the task type to validate
     * @param providerConfig the provider configuration to validate
     * @throws IllegalArgumentException if the configuration is invalid
     */
    void validate(String modelId, String taskType, Map<String, String> providerConfig);

    /**
     * Release any resources this provider holds (e.g. SDK clients with their
     * connection pools). Default no-op so providers that hold no resources
     * don't need to override.
     */
    default void close() {
        // no-op
    }
}
