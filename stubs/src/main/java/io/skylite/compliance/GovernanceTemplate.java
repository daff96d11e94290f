/* Stand-in for the outside library io.skylite.compliance (no registry serves it): one governance blueprint. */
package io.skylite.compliance;

import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.Map;

/** A governance blueprint: what it achieves and the pipeline body that puts it in place. */
public record GovernanceTemplate(String id, String title, String description, String pipelineKind, Map<String, Object> pipeline)
    implements ToXContentObject {

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject().field("id", id).field("title", title).field("description", description);
        return builder.startObject("pipeline").field("kind", pipelineKind).field("body", pipeline).endObject().endObject();
    }
}
