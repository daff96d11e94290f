package io.obronor.ingest.content.enrich.provider;

import java.util.Arrays;
import java.util.Objects;

/**
 * Input representation for embedding operations that may include text, image
 * binary data, or both (multimodal). Used by {@link EmbeddingProvider#embedInputs}
 * to support content types beyond plain text.
 */
public final class EmbeddingInput {

    /** Text-only input — the most common case. */
    public static final String TYPE_TEXT = "text";

    /** Image-only input (e.g. JPEG, PNG, WebP). */
    public static final String TYPE_IMAGE = "image";

    /** Combined text + image input for multimodal models. */
    public static final String TYPE_MULTIMODAL = "multimodal";

    /**
     * Only the factories build instances, so text is null exactly when the type is "image", and
     * imageData is null exactly when the type is "text".
     */
    private final String text;
    /**
     * This is a private copy. Factories copy on the way in and getImageData copies on the way out,
     * so no caller can change a stored input.
     */
    private final byte[] imageData;
    private final String imageMimeType;
    private final String contentType;

    private EmbeddingInput(String text, byte[] imageData, String imageMimeType, String contentType) {
        this.text = text;
        this.imageData = imageData;
        this.imageMimeType = imageMimeType;
        // The value is always one of the three TYPE_ constants, because only the factories call
        // this constructor.
        this.contentType = Objects.requireNonNull(contentType, "contentType must not be null");
    }

    /**
     * Creates a text-only embedding input.
     *
     * @param text the text to embed
     * @return a new EmbeddingInput with content_type "text"
     */
    public static EmbeddingInput text(String text) {
        // Empty text is rejected as well as null, so hasText() returning true means the text is
        // non-empty.
        if (text == null || text.isEmpty()) {
            throw new IllegalArgumentException("text must not be null or empty");
        }
        return new EmbeddingInput(text, null, null, TYPE_TEXT);
    }

    /**
     * Creates an image-only embedding input.
     *
     * @param imageData raw image bytes
     * @param imageMimeType MIME type of the image (e.g. "image/jpeg", "image/png", "image/webp")
     * @return a new EmbeddingInput with content_type "image"
     */
    public static EmbeddingInput image(byte[] imageData, String imageMimeType) {
        validateImageArgs(imageData, imageMimeType);
        // The copy keeps later writes to the caller's array from reaching this input.
        return new EmbeddingInput(null, Arrays.copyOf(imageData, imageData.length), imageMimeType, TYPE_IMAGE);
    }

    /**
     * Creates a combined text + image embedding input for multimodal models.
     *
     * @param text the text content
     * @param imageData raw image bytes
     * @param imageMimeType MIME type of the image
     * @return a new EmbeddingInput with content_type "multimodal"
     */
    public static EmbeddingInput multimodal(String text, byte[] imageData, String imageMimeType) {
        if (text == null || text.isEmpty()) {
            throw new IllegalArgumentException("text must not be null or empty for multimodal input");
        }
        validateImageArgs(imageData, imageMimeType);
        return new EmbeddingInput(text, Arrays.copyOf(imageData, imageData.length), imageMimeType, TYPE_MULTIMODAL);
    }

    public String getText() {
        return text;
    }

    public byte[] getImageData() {
        // Every call allocates a new copy. A caller that reads the bytes several times pays for
        // each copy.
        return imageData != null ? Arrays.copyOf(imageData, imageData.length) : null;
    }

    public String getImageMimeType() {
        return imageMimeType;
    }

    public String getContentType() {
        return contentType;
    }

    public boolean hasText() {
        return text != null;
    }

    public boolean hasImage() {
        return imageData != null;
    }

    /**
     * Shared by image() and multimodal(). A zero-length array counts as missing, as does an empty
     * MIME type.
     */
    private static void validateImageArgs(byte[] imageData, String imageMimeType) {
        if (imageData == null || imageData.length == 0) {
            throw new IllegalArgumentException("imageData must not be null or empty");
        }
        if (imageMimeType == null || imageMimeType.isEmpty()) {
            throw new IllegalArgumentException("imageMimeType must not be null or empty");
        }
    }
}
