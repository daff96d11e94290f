/*
 * Carries named compliance policies back to the caller, serializing the name-to-definition map for
 * transport and rendering it as JSON inside a policies object. The stream constructor must read in
 * the same order that writeTo writes.
 */
package io.obronor.ingest.content.compliance;

import io.skylite.compliance.CompliancePolicyDefinition;
import io.skylite.core.action.ActionResponse;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.Map;

/** Response carrying the fetched named compliance policies (name → definition). */
public class GetCompliancePolicyResponse extends ActionResponse implements ToXContentObject {

    /**
     * Keyed by policy name, and held as given without a copy.
     */
    private final Map<String, CompliancePolicyDefinition> policies;

    public GetCompliancePolicyResponse(final Map<String, CompliancePolicyDefinition> policies) {
        this.policies = policies;
    }

    public GetCompliancePolicyResponse(final StreamInput in) throws IOException {
        super(in);
        // Each entry is a string name followed by a definition read through its own stream
        // constructor.
        policies = in.readMap(StreamInput::readString, CompliancePolicyDefinition::new);
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        out.writeMap(policies, StreamOutput::writeString, (o, v) -> v.writeTo(o));
    }

    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.startObject("policies");
        for (Map.Entry<String, CompliancePolicyDefinition> e : policies.entrySet()) {
            // The name becomes the field key and the definition writes its own value, so a policy
            // named app-security appears under policies.app-security.
            builder.field(e.getKey());
            e.getValue().toXContent(builder, params);
        }
        builder.endObject();
        builder.endObject();
        return builder;
    }
}
