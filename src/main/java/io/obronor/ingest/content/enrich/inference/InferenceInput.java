package io.obronor.ingest.content.enrich.inference;

import java.util.Arrays;

/**
 * Represents a single input to an inference operation.
 * Can contain text, image data, and/or a prompt for vision-language tasks.
 */
public final class InferenceInput {

    /**
     * The factories always set text, image or both. A prompt is set only together with an image.
     * Fields never change after construction.
     */
    private final String text;
    private final byte[] imageData;
    private final String imageMimeType;
    private final String prompt;

    /**
     * The constructor is private, so every instance passes through a factory's checks.
     */
    private InferenceInput(String text, byte[] imageData, String imageMimeType, String prompt) {
        this.text = text;
        this.imageData = imageData;
        this.imageMimeType = imageMimeType;
        this.prompt = prompt;
    }

    /**
     * Creates a text-only inference input for text-based tasks.
     *
     * @param text the text content
     * @return an InferenceInput with text set
     */
    public static InferenceInput text(String text) {
        if (text == null || text.isEmpty()) {
            throw new IllegalArgumentException("text must not be null or empty");
        }
        return new InferenceInput(text, null, null, null);
    }

    /**
     * Creates an image-only inference input with no prompt.
     *
     * @param imageData raw image bytes
     * @param imageMimeType MIME type of the image (e.g. "image/jpeg")
     * @return an InferenceInput with image data
     */
    public static InferenceInput image(byte[] imageData, String imageMimeType) {
        validateImageArgs(imageData, imageMimeType);
        // The array is copied so later changes by the caller do not alter this input.
        return new InferenceInput(null, Arrays.copyOf(imageData, imageData.length), imageMimeType, null);
    }

    /**
     * Creates an image inference input with a vision-language prompt.
     *
     * @param imageData raw image bytes
     * @param imageMimeType MIME type of the image (e.g. "image/jpeg")
     * @param prompt the vision-language prompt
     * @return an InferenceInput with image data and prompt
     */
    public static InferenceInput imageWithPrompt(byte[] imageData, String imageMimeType, String prompt) {
        validateImageArgs(imageData, imageMimeType);
        if (prompt == null || prompt.isEmpty()) {
            throw new IllegalArgumentException("prompt must not be null or empty");
        }
        return new InferenceInput(null, Arrays.copyOf(imageData, imageData.length), imageMimeType, prompt);
    }

    /**
     * Creates a multimodal inference input with both text and image.
     *
     * @param text the text content
     * @param imageData raw image bytes
     * @param imageMimeType MIME type of the image (e.g. "image/jpeg")
     * @return an InferenceInput with text and image data
     */
    public static InferenceInput multimodal(String text, byte[] imageData, String imageMimeType) {
        if (text == null || text.isEmpty()) {
            throw new IllegalArgumentException("text must not be null or empty for multimodal input");
        }
        validateImageArgs(imageData, imageMimeType);
        return new InferenceInput(text, Arrays.copyOf(imageData, imageData.length), imageMimeType, null);
    }

    public String getText() {
        return text;
    }

    /**
     * Returns a copy of the image data to prevent mutation of internal state.
     */
    public byte[] getImageData() {
        // Each call makes a full copy, which matters for large images read more than once.
        return imageData == null ? null : Arrays.copyOf(imageData, imageData.length);
    }

    public String getImageMimeType() {
        return imageMimeType;
    }

    public String getPrompt() {
        return prompt;
    }

    /**
     * True implies non-empty text, because the factories reject empty text.
     */
    public boolean hasText() {
        return text != null;
    }

    /**
     * True implies non-empty image data and a non-empty MIME type.
     */
    public boolean hasImage() {
        return imageData != null;
    }

    public boolean hasPrompt() {
        return prompt != null;
    }

    private static void validateImageArgs(byte[] imageData, String imageMimeType) {
        if (imageData == null || imageData.length == 0) {
            throw new IllegalArgumentException("imageData must not be null or empty");
        }
        if (imageMimeType == null || imageMimeType.isEmpty()) {
            throw new IllegalArgumentException("imageMimeType must not be null or empty");
        }
    }
}
