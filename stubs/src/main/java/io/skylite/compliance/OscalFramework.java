/* Stand-in for the outside library io.skylite.compliance (no registry serves it): one control framework. */
package io.skylite.compliance;

import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.Map;

/** A control framework (as OSCAL catalogues name controls): its controls and the profile that serves them. */
public record OscalFramework(String id, String title, ComplianceProfile profile, Map<String, String> controls)
    implements ToXContentObject {

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject().field("id", id).field("title", title).field("profile", profile.toWire());
        builder.startArray("controls");
        for (Map.Entry<String, String> c : controls.entrySet()) {
            builder.startObject().field("id", c.getKey()).field("title", c.getValue()).endObject();
        }
        return builder.endArray().endObject();
    }
}
