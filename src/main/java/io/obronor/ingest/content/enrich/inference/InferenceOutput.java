package io.obronor.ingest.content.enrich.inference;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Immutable holder for one inference result. Fields a factory does not set are null (text,
 * confidence) or empty (boxes, regions, metadata). A collection getter never returns null.
 */
public final class InferenceOutput {

    private final String text;
    private final List<BoundingBox> boxes;
    private final List<Region> regions;
    /**
     * Boxed so that "no confidence" (null) stays distinct from a score of 0.
     */
    private final Float confidence;
    private final Map<String, Object> metadata;

    /**
     * Bounding box with extracted text (from OCR).
     */
    public record BoundingBox(String text, double x, double y, double width, double height, double confidence) {}

    /**
     * Detected region from image segmentation.
     */
    public record Region(
        String label,
        double score,
        List<double[]> polygon,
        double x,
        double y,
        double width,
        double height,
        double areaFraction
    ) {
        public Region {
            // A null polygon becomes an empty list. List.copyOf fixes the list itself, but the
            // double[] points inside are still shared with the caller. A null point throws
            // NullPointerException.
            polygon = polygon == null ? List.of() : List.copyOf(polygon);
        }
    }

    private InferenceOutput(String text, List<BoundingBox> boxes, List<Region> regions, Float confidence, Map<String, Object> metadata) {
        this.text = text;
        // The list itself may be null, but a null element inside it makes List.copyOf throw
        // NullPointerException. The same holds for regions.
        this.boxes = boxes == null ? List.of() : List.copyOf(boxes);
        this.regions = regions == null ? List.of() : List.copyOf(regions);
        this.confidence = confidence;
        this.metadata = metadata == null ? Map.of() : Collections.unmodifiableMap(metadata);
    }

    /**
     * Creates output with text only.
     *
     * @param text text
     * @return inference output
     */
    public static InferenceOutput ofText(String text) {
        // Every factory passes null for the parts it does not set; the constructor turns null
        // collections into empty ones.
        return new InferenceOutput(text, null, null, null, null);
    }

    /**
     * Creates output with text and confidence.
     *
     * @param text       text
     * @param confidence confidence
     * @return inference output
     */
    public static InferenceOutput ofText(String text, float confidence) {
        return new InferenceOutput(text, null, null, confidence, null);
    }

    /**
     * Creates output with OCR results (text + bounding boxes).
     *
     * @param text       text
     * @param boxes      bounding boxes
     * @param confidence confidence
     * @return inference output
     */
    public static InferenceOutput ofOcr(String text, List<BoundingBox> boxes, float confidence) {
        return new InferenceOutput(text, boxes, null, confidence, null);
    }

    /**
     * Creates output with segmentation regions.
     *
     * @param regions regions
     * @return inference output
     */
    public static InferenceOutput ofSegments(List<Region> regions) {
        return new InferenceOutput(null, null, regions, null, null);
    }

    /**
     * Creates output with a confidence score only.
     *
     * @param confidence confidence
     * @return inference output
     */
    public static InferenceOutput ofScore(float confidence) {
        return new InferenceOutput(null, null, null, confidence, null);
    }

    /**
     * Creates output with a score and arbitrary metadata.
     *
     * @param confidence confidence
     * @param metadata   metadata
     * @return inference output
     */
    public static InferenceOutput ofScore(float confidence, Map<String, Object> metadata) {
        return new InferenceOutput(null, null, null, confidence, metadata);
    }

    /**
     * Creates output with text, boxes, confidence and metadata.
     *
     * @param text       text
     * @param boxes      bounding boxes
     * @param confidence confidence
     * @param metadata   metadata
     * @return inference output
     */
    public static InferenceOutput of(String text, List<BoundingBox> boxes, Float confidence, Map<String, Object> metadata) {
        return new InferenceOutput(text, boxes, null, confidence, metadata);
    }

    public String getText() {
        return text;
    }

    public List<BoundingBox> getBoxes() {
        return boxes;
    }

    public List<Region> getRegions() {
        return regions;
    }

    public Float getConfidence() {
        return confidence;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }
}
