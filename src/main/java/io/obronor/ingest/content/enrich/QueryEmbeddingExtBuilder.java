/*
 * Carries the optional text and image fields that a search request sends for embedding at query
 * time, in three interchangeable forms: the JSON ext object, the node-to-node stream, and plain
 * Java fields. `parse` fills the fields from JSON and `toXContent` writes them back out. The
 * stream constructor and `writeTo` read and write the same four optional strings in the same fixed
 * order. Every field may be null, meaning absent, and `equals` and `hashCode` compare all four.
 */
package io.obronor.ingest.content.enrich;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.search.SearchExtBuilder;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentParser;

import java.io.IOException;
import java.util.Objects;

/**
 * Search extension carrying the text and/or image to embed at query time.
 *
 * <p>JSON form:
 * <pre>
 * "query_embedding": {
 *   "text": "safety demands of radioopaque materials",
 *   "image_data": "base64...",
 *   "image_mime_type": "image/png"
 * }
 * </pre>
 *
 * <p>Wire format (StreamInput/StreamOutput):
 *   <ol>
 *     <li>{@code optionalString(text)}</li>
 *     <li>{@code optionalString(image_data)}</li>
 *     <li>{@code optionalString(image_uri)}</li>
 *     <li>{@code optionalString(image_mime_type)}</li>
 *   </ol>
 */
public class QueryEmbeddingExtBuilder extends SearchExtBuilder {

    /**
     * Serves both as the JSON object key written by toXContent and as the writeable name, so the
     * two stay identical.
     */
    public static final String NAME = "query_embedding";

    /**
     * All four fields are nullable; null means the key was absent and survives both the JSON and
     * stream round trips.
     */
    private String text;
    private String imageData;
    private String imageUri;
    private String imageMimeType;

    /** No-arg constructor for builder pattern. */
    public QueryEmbeddingExtBuilder() {}

    /** Constructor with text only. */
    public QueryEmbeddingExtBuilder(String text) {
        this.text = text;
    }

    /** Full constructor. */
    public QueryEmbeddingExtBuilder(String text, String imageData, String imageUri, String imageMimeType) {
        this.text = text;
        this.imageData = imageData;
        this.imageUri = imageUri;
        this.imageMimeType = imageMimeType;
    }

    // ── Stream serialization ──

    public QueryEmbeddingExtBuilder(StreamInput in) throws IOException {
        // Must read in exactly the order writeTo writes; swapping two reads would silently move
        // values between fields, since all four are strings.
        this.text = in.readOptionalString();
        this.imageData = in.readOptionalString();
        this.imageUri = in.readOptionalString();
        this.imageMimeType = in.readOptionalString();
    }

    /**
     * Parses the {@code query_embedding} JSON object from the ext section.
     */
    public static QueryEmbeddingExtBuilder parse(XContentParser parser) throws IOException {
        String text = null;
        String imageData = null;
        String imageUri = null;
        String imageMimeType = null;
        String fieldName = null;

        XContentParser.Token token;
        // Walks tokens until the END_OBJECT of the extension object; tokens other than field names
        // and string values, such as numbers or booleans, are skipped.
        while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
            // The last seen field name is remembered so the string value token that follows is
            // assigned to it; unknown names are ignored and a repeated name keeps its last value.
            if (token == XContentParser.Token.FIELD_NAME) {
                fieldName = parser.currentName();
            } else if (token == XContentParser.Token.VALUE_STRING) {
                if ("text".equals(fieldName)) {
                    text = parser.text();
                } else if ("image_data".equals(fieldName)) {
                    imageData = parser.text();
                } else if ("image_uri".equals(fieldName)) {
                    imageUri = parser.text();
                } else if ("image_mime_type".equals(fieldName)) {
                    imageMimeType = parser.text();
                }
            }
        }

        // Any field not present in the JSON stays null.
        return new QueryEmbeddingExtBuilder(text, imageData, imageUri, imageMimeType);
    }

    // ── Serialization ──

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // Same order as the StreamInput constructor reads.
        out.writeOptionalString(text);
        out.writeOptionalString(imageData);
        out.writeOptionalString(imageUri);
        out.writeOptionalString(imageMimeType);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // Null fields are left out, and parse turns a missing key back into null, so parsing this
        // object yields an equal builder.
        builder.startObject(NAME);
        if (text != null) {
            builder.field("text", text);
        }
        if (imageData != null) {
            builder.field("image_data", imageData);
        }
        if (imageUri != null) {
            builder.field("image_uri", imageUri);
        }
        if (imageMimeType != null) {
            builder.field("image_mime_type", imageMimeType);
        }
        builder.endObject();
        return builder;
    }

    @Override
    public String getWriteableName() {
        return NAME;
    }

    // ── Accessors ──

    public String getText() { return text; }
    public String getImageData() { return imageData; }
    public String getImageUri() { return imageUri; }
    public String getImageMimeType() { return imageMimeType; }

    /** Returns true if this request contains image data to embed. */
    public boolean hasImage() {
        // Empty strings count as no image, and the MIME type is ignored; for example imageData ""
        // with imageUri "x" gives true, while both null gives false.
        return (imageData != null && !imageData.isEmpty())
                || (imageUri != null && !imageUri.isEmpty());
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal builders hash equally.
        return Objects.hash(text, imageData, imageUri, imageMimeType);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Compares exact classes, so an instance of a subclass never equals an instance of this
        // class.
        if (obj == null || getClass() != obj.getClass()) return false;
        QueryEmbeddingExtBuilder other = (QueryEmbeddingExtBuilder) obj;
        return Objects.equals(text, other.text)
                && Objects.equals(imageData, other.imageData)
                && Objects.equals(imageUri, other.imageUri)
                && Objects.equals(imageMimeType, other.imageMimeType);
    }
}
