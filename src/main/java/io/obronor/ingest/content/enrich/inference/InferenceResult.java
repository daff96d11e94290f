package io.obronor.ingest.content.enrich.inference;

import java.util.List;

/**
 * Result of an inference call, containing one output per input.
 *
 * <p>The {@link #getOutputs()} list is index-aligned with the input
 * collection: {@code outputs.get(i)} corresponds to {@code inputs.get(i)}.
 * Single-input callers use {@link #single} and read {@code outputs.get(0)}.</p>
 */
public final class InferenceResult {

    private final List<InferenceOutput> outputs;

    /**
     * Creates a result from a list of outputs.
     *
     * @param outputs index-aligned list of outputs
     */
    public InferenceResult(List<InferenceOutput> outputs) {
        // An empty result is rejected, so outputs.get(0) is always valid, including for callers of
        // single.
        if (outputs == null || outputs.isEmpty()) {
            throw new IllegalArgumentException("outputs must not be null or empty");
        }
        // List.copyOf also rejects null elements, so single(null) throws NullPointerException
        // rather than building a result.
        this.outputs = List.copyOf(outputs);
    }

    /**
     * Convenience factory for single-input inference.
     *
     * @param output the single output
     * @return inference result containing one element
     */
    public static InferenceResult single(InferenceOutput output) {
        return new InferenceResult(List.of(output));
    }

    /**
     * Returns the immutable list of outputs.
     *
     * @return list of outputs
     */
    public List<InferenceOutput> getOutputs() {
        return outputs;
    }

    /**
     * Returns the number of outputs.
     *
     * @return output count
     */
    public int size() {
        return outputs.size();
    }
}
