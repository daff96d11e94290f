/*
 * Carries one ontology import from the REST handler to the transport action. The constructor takes
 * values that are already parsed, and the stream constructor and writeTo move them between nodes
 * in one fixed order. The validate method rejects a bad request before the action does any work,
 * and it collects every problem into one exception rather than stopping at the first. The format
 * decides which further checks apply: edge-list settings are checked for edge_list, and the
 * profile is checked for every other format.
 */
package io.obronor.ingest.content.ontology;

import io.skylite.common.action.ActionRequestValidationException;
import io.skylite.common.action.ValidateActions;
import io.skylite.core.action.ActionRequest;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;

import java.io.IOException;
import java.util.Map;

/**
 * Import the ontology found at {@code uri} into the vocabulary index {@code vocabulary}.
 * {@code format} {@code edge_list} reads {@code source<delimiter>target} lines under the one
 * {@code predicate}; any other format reads RDF with the named {@code profile}. Documents are
 * written {@code batch_size} at a time, and the import fails past {@code max_concepts} concepts.
 * {@code reference_config} is handed to the reference resolver as the processors hand theirs.
 */
public class OntologyImportRequest extends ActionRequest {

    /**
     * Compared with equals, so the match is exact and case-sensitive; a null format or any other
     * value, such as rdf, falls to the profile check in validate.
     */
    public static final String EDGE_LIST = "edge_list";
    /**
     * Both defaults are filled in by the REST handler when the body omits batch_size or
     * max_concepts; this class never substitutes them itself.
     */
    public static final int DEFAULT_BATCH_SIZE = 500;
    public static final int DEFAULT_MAX_CONCEPTS = 100_000;

    private final String vocabulary;
    private final String uri;
    private final String format;
    private final String delimiter;
    private final String predicate;
    private final String profile;
    private final int batchSize;
    private final int maxConcepts;
    /**
     * Never null after either constructor, so writeTo and callers can use it without a null check.
     */
    private final Map<String, String> referenceConfig;

    public OntologyImportRequest(
        final String vocabulary,
        final String uri,
        final String format,
        final String delimiter,
        final String predicate,
        final String profile,
        final int batchSize,
        final int maxConcepts,
        final Map<String, String> referenceConfig
    ) {
        this.vocabulary = vocabulary;
        this.uri = uri;
        this.format = format;
        this.delimiter = delimiter;
        this.predicate = predicate;
        this.profile = profile;
        this.batchSize = batchSize;
        this.maxConcepts = maxConcepts;
        this.referenceConfig = referenceConfig == null ? Map.of() : referenceConfig;
    }

    public OntologyImportRequest(final StreamInput in) throws IOException {
        // Field order must match writeTo.
        super(in);
        // Strings travel as optional because the REST handler leaves every absent body key null,
        // and validate only reports those nulls later.
        this.vocabulary = in.readOptionalString();
        this.uri = in.readOptionalString();
        this.format = in.readOptionalString();
        this.delimiter = in.readOptionalString();
        this.predicate = in.readOptionalString();
        this.profile = in.readOptionalString();
        this.batchSize = in.readVInt();
        this.maxConcepts = in.readVInt();
        this.referenceConfig = in.readMap(StreamInput::readString, StreamInput::readString);
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalString(vocabulary);
        out.writeOptionalString(uri);
        out.writeOptionalString(format);
        out.writeOptionalString(delimiter);
        out.writeOptionalString(predicate);
        out.writeOptionalString(profile);
        out.writeVInt(batchSize);
        out.writeVInt(maxConcepts);
        out.writeMap(referenceConfig, StreamOutput::writeString, StreamOutput::writeString);
    }

    @Override
    public ActionRequestValidationException validate() {
        // Stays null while every check passes, so a null return means the request is valid. Each
        // failure is appended, so a body that lacks uri and has batch_size 0 reports both errors
        // at once.
        ActionRequestValidationException e = null;
        if (vocabulary == null || vocabulary.isBlank()) {
            e = ValidateActions.addValidationError("[vocabulary] is required", e);
        }
        if (uri == null || uri.isBlank()) {
            e = ValidateActions.addValidationError("[uri] is required", e);
        }
        if (batchSize <= 0) {
            e = ValidateActions.addValidationError("[batch_size] must be greater than 0", e);
        }
        if (maxConcepts <= 0) {
            e = ValidateActions.addValidationError("[max_concepts] must be greater than 0", e);
        }
        if (EDGE_LIST.equals(format)) {
            if (predicate == null || predicate.isBlank()) {
                e = ValidateActions.addValidationError("[predicate] is required for format [edge_list]", e);
            }
            // A null delimiter is accepted here. A tab passes, while a two-character value such as
            // ", " is refused.
            if (delimiter != null && delimiter.length() != 1) {
                e = ValidateActions.addValidationError("[delimiter] must be a single character", e);
            }
        } else {
            // Checked here so that an unknown profile fails before the index is created.
            try {
                // Only the exception matters here: null and skos map to the skos profile and owl
                // maps to owl, while a differently cased name such as OWL throws and its message
                // becomes the validation error.
                Profiles.of(profile);
            } catch (IllegalArgumentException unknown) {
                e = ValidateActions.addValidationError(unknown.getMessage(), e);
            }
        }
        return e;
    }

    public String vocabulary() {
        return vocabulary;
    }

    public String uri() {
        return uri;
    }

    public String format() {
        return format;
    }

    public String delimiter() {
        return delimiter;
    }

    public String predicate() {
        return predicate;
    }

    public String profile() {
        return profile;
    }

    public int batchSize() {
        return batchSize;
    }

    public int maxConcepts() {
        return maxConcepts;
    }

    public Map<String, String> referenceConfig() {
        return referenceConfig;
    }
}
