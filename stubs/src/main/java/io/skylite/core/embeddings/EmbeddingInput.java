/* Stand-in for the host node API io.skylite.core.embeddings (no registry serves it): one input to embed. */
package io.skylite.core.embeddings;

/** Text, an image, or both. */
public final class EmbeddingInput {

    private final String text;
    private final byte[] imageBytes;
    private final String imageMimeType;

    private EmbeddingInput(String text, byte[] imageBytes, String imageMimeType) {
        this.text = text;
        this.imageBytes = imageBytes;
        this.imageMimeType = imageMimeType;
    }

    public static EmbeddingInput text(String text) {
        return new EmbeddingInput(text, null, null);
    }

    public static EmbeddingInput image(byte[] imageBytes, String mimeType) {
        return new EmbeddingInput(null, imageBytes, mimeType);
    }

    public static EmbeddingInput textAndImage(String text, byte[] imageBytes, String mimeType) {
        return new EmbeddingInput(text, imageBytes, mimeType);
    }

    public boolean hasText() {
        return text != null && !text.isEmpty();
    }

    public boolean hasImage() {
        return imageBytes != null && imageBytes.length > 0;
    }

    public String getText() {
        return text;
    }

    public byte[] getImageBytes() {
        return imageBytes;
    }

    public String getImageMimeType() {
        return imageMimeType;
    }
}
