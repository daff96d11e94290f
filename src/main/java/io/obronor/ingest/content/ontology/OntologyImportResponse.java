/*
 * Carries the outcome of one import back from the transport action and renders it for the REST
 * caller. The stream constructor and writeTo exchange the five values in one fixed order, and
 * toXContent writes them as a single flat object.
 */
package io.obronor.ingest.content.ontology;

import io.skylite.core.action.ActionResponse;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;

/**
 * What an import wrote: {@code {"vocabulary", "concepts", "relations", "predicates", "took_millis"}}.
 */
public class OntologyImportResponse extends ActionResponse implements ToXContentObject {

    private final String vocabulary;
    private final long concepts;
    private final long relations;
    private final int predicates;
    private final long tookMillis;

    public OntologyImportResponse(final String vocabulary, final long concepts, final long relations, final int predicates, final long tookMillis) {
        this.vocabulary = vocabulary;
        this.concepts = concepts;
        this.relations = relations;
        this.predicates = predicates;
        this.tookMillis = tookMillis;
    }

    public OntologyImportResponse(final StreamInput in) throws IOException {
        // Read order must mirror writeTo.
        super(in);
        // Read with readString rather than readOptionalString, so it must pair with writeString
        // and not with an optional write.
        vocabulary = in.readString();
        // Variable-length longs keep small counts to a few bytes; predicates alone is an int and
        // travels as a VInt.
        concepts = in.readVLong();
        relations = in.readVLong();
        predicates = in.readVInt();
        tookMillis = in.readVLong();
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        out.writeString(vocabulary);
        out.writeVLong(concepts);
        out.writeVLong(relations);
        out.writeVInt(predicates);
        out.writeVLong(tookMillis);
    }

    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params) throws IOException {
        // For example, a run that writes 1200 concepts and 3400 relations under 3 predicates
        // renders as
        // {"vocabulary":"mesh","concepts":1200,"relations":3400,"predicates":3,"took_millis":850}.
        builder.startObject();
        builder.field("vocabulary", vocabulary);
        builder.field("concepts", concepts);
        builder.field("relations", relations);
        builder.field("predicates", predicates);
        builder.field("took_millis", tookMillis);
        builder.endObject();
        return builder;
    }
}
