package io.obronor.ingest.content.compliance;

import io.skylite.compliance.CompliancePolicyDefinition;
import io.skylite.core.cluster.AbstractNamedDiffable;
import io.skylite.core.cluster.metadata.Metadata;
import io.skylite.core.common.NamedDiff;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentParser;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.TreeMap;

/**
 * The {@code compliance_policies} cluster-state custom: an immutable name → definition map of the
 * named compliance policies. It is kept in the gateway context too, so policies survive a full
 * cluster restart.
 */
public final class CompliancePolicyMetadata extends AbstractNamedDiffable<Metadata.Custom> implements Metadata.Custom {

    /** Writeable name and the key the custom is stored under in cluster metadata. */
    public static final String TYPE = "compliance_policies";

    /**
     * Sorted by name, so every node iterates the policies in the same order.
     */
    private final Map<String, CompliancePolicyDefinition> policies;

    public CompliancePolicyMetadata(final Map<String, CompliancePolicyDefinition> policies) {
        this.policies = Collections.unmodifiableMap(new TreeMap<>(policies));
    }

    public CompliancePolicyMetadata(final StreamInput in) throws IOException {
        this(in.readMap(StreamInput::readString, CompliancePolicyDefinition::new));
    }

    public static NamedDiff<Metadata.Custom> readDiffFrom(final StreamInput in) throws IOException {
        return readDiffFrom(CompliancePolicyMetadata.class, TYPE, in);
    }

    /**
     * Reads the object the parser is on (or the next one): one field per policy, each holding a
     * definition.
     */
    public static CompliancePolicyMetadata fromXContent(final XContentParser parser) throws IOException {
        Map<String, CompliancePolicyDefinition> policies = new TreeMap<>();
        if (parser.currentToken() == null) {
            parser.nextToken();
        }
        if (parser.currentToken() != XContentParser.Token.START_OBJECT) {
            throw new IllegalArgumentException("[" + TYPE + "] must be an object but found [" + parser.currentToken() + "]");
        }
        while (parser.nextToken() == XContentParser.Token.FIELD_NAME) {
            String name = parser.currentName();
            parser.nextToken();
            policies.put(name, CompliancePolicyDefinition.fromXContent(parser));
        }
        return new CompliancePolicyMetadata(policies);
    }

    /** The named definition, or null when no policy has that name. */
    public CompliancePolicyDefinition getPolicy(final String name) {
        return policies.get(name);
    }

    public Map<String, CompliancePolicyDefinition> getPolicies() {
        return policies;
    }

    @Override
    public String getWriteableName() {
        return TYPE;
    }

    @Override
    public EnumSet<Metadata.XContentContext> context() {
        return Metadata.API_AND_GATEWAY;
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        out.writeMap(policies, StreamOutput::writeString, (o, v) -> v.writeTo(o));
    }

    /** A fragment, as for every metadata custom: one field per policy name. */
    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params) throws IOException {
        for (Map.Entry<String, CompliancePolicyDefinition> e : policies.entrySet()) {
            builder.field(e.getKey());
            e.getValue().toXContent(builder, params);
        }
        return builder;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof CompliancePolicyMetadata other && policies.equals(other.policies);
    }

    @Override
    public int hashCode() {
        return policies.hashCode();
    }
}
