package io.obronor.ingest.content.compliance;

import io.skylite.ResourceNotFoundException;
import io.skylite.compliance.CompliancePresets;
import io.skylite.compliance.IndustryPreset;
import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.rest.RestStatus;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.BytesRestResponse;

/**
 * {@code GET /_plugins/_compliance/presets} — returns the per-industry
 * compliance <b>presets</b> ({@link CompliancePresets}).
 *
 * <ul>
 *   <li>{@code GET /_plugins/_compliance/presets} — the full catalog.</li>
 *   <li>{@code GET /_plugins/_compliance/presets?industry=...} — filtered
 *       by industry.</li>
 *   <li>{@code GET /_plugins/_compliance/presets/{id}} — one preset (404 if unknown).</li>
 * </ul>
 */
public class RestCompliancePresetAction extends BaseRestHandler {

    private static final String BASE = "/_plugins/_compliance/presets";

    @Override
    public String getName() {
        return "compliance_presets_action";
    }

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(
                new RestHandler.Route(RestRequest.Method.GET, BASE),
                new RestHandler.Route(RestRequest.Method.GET, BASE + "/{id}")
        );
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        // When an id is given, the industry parameter is ignored; it is read all the same, so the
        // request is not refused for an unused parameter.
        String id = request.param("id");
        String industry = request.param("industry");
        final IndustryPreset single;
        final List<IndustryPreset> list;
        if (id != null) {
            // An unknown id raises ResourceNotFoundException here, before the consumer is
            // returned, so no partial response is written.
            single = CompliancePresets.get(id);
            if (single == null) {
                throw new ResourceNotFoundException("unknown compliance preset [" + id + "]");
            }
            list = null;
        } else {
            single = null;
            // The industry filter applies only to the catalog route.
            list = industry != null
                ? CompliancePresets.byIndustry(industry)
                : new ArrayList<>(CompliancePresets.all());
        }

        // Exactly one of single and list is non-null here. Both cases render as {"presets":
        // [...]}.
        return channel -> {
            XContentBuilder builder = channel.newBuilder();
            builder.startObject();
            builder.startArray("presets");
            if (single != null) {
                single.toXContent(builder, ToXContent.EMPTY_PARAMS);
            } else {
                for (IndustryPreset p : list) {
                    p.toXContent(builder, ToXContent.EMPTY_PARAMS);
                }
            }
            builder.endArray();
            builder.endObject();
            channel.sendResponse(new BytesRestResponse(RestStatus.OK, builder));
        };
    }
}
