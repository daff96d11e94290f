/* Stand-in for the outside library io.skylite.compliance (no registry serves it): one industry preset. */
package io.skylite.compliance;

import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.Map;

/**
 * A preset for one industry: a profile plus per-type overrides, written as the inline keys a
 * {@code compliance} processor takes (add {@code fields}).
 */
public record IndustryPreset(String id, String industry, String title, ComplianceProfile profile, Map<String, String> overrides)
    implements ToXContentObject {

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject().field("id", id).field("industry", industry).field("title", title);
        builder.startObject("processor").field("profile", profile.toWire()).field("overrides", overrides).endObject();
        return builder.endObject();
    }
}
