/*
 * Turns a JSON request naming index patterns and a redaction mode for each field into a security
 * role body, and returns it without storing anything. All validation and parsing happen in
 * prepareRequest, so a malformed body fails with IllegalArgumentException before a response
 * starts. The field modes are converted to RedactionMode values and handed to
 * MaskingRoleBuilder.maskedFields. The consumer writes the list it returns under masked_fields,
 * next to a usage note.
 */
package io.obronor.ingest.content.compliance;

import io.skylite.compliance.MaskingRoleBuilder;
import io.skylite.compliance.RedactionMode;
import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.rest.RestStatus;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentParser;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.BytesRestResponse;

/**
 * {@code POST /_plugins/_compliance/_masking_role} — synthesizes a security
 * role body from a {@code field -> redaction mode} map, listing the resulting
 * fields under the role's {@code masked_fields}.
 *
 * <p>This handler is <b>stateless</b>: it builds and returns the role body.
 * Applying it (PUT into the Security plugin) stays an external step the caller
 * performs.
 */
public class RestComplianceMaskingRoleAction extends BaseRestHandler {

    /** Role name used when the body gives no {@code role_name}. */
    private static final String DEFAULT_ROLE = "compliance_field_masking";

    @Override
    public String getName() {
        return "compliance_masking_role_action";
    }

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(new RestHandler.Route(RestRequest.Method.POST, "/_plugins/_compliance/_masking_role"));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        // Checked first so that an empty POST gets a message naming the required keys instead of a
        // parser error.
        if (!request.hasContent()) {
            throw new IllegalArgumentException(
                    "request body must name index_patterns and fields");
        }
        Map<String, Object> body;
        try (XContentParser parser = request.contentParser()) {
            body = parser.map();
        }

        // A missing, non-string or blank role_name falls back to DEFAULT_ROLE; for example,
        // "role_name": "  " yields compliance_field_masking.
        String roleName = body.get("role_name") instanceof String s && !s.isBlank()
                ? s : DEFAULT_ROLE;

        Object patternsRaw = body.get("index_patterns");
        // Only the list itself is checked. Its elements are copied to the output as given,
        // whatever their type.
        if (!(patternsRaw instanceof List<?>) || ((List<?>) patternsRaw).isEmpty()) {
            throw new IllegalArgumentException("index_patterns must be a non-empty array");
        }
        List<Object> indexPatterns = (List<Object>) patternsRaw;

        Object actionsRaw = body.get("allowed_actions");
        // Any non-list value, including a missing key or a bare string, becomes ["read"], while an
        // empty list is kept as empty.
        List<Object> allowedActions = actionsRaw instanceof List<?> ? (List<Object>) actionsRaw : List.of("read");

        Object fieldsRaw = body.get("fields");
        if (!(fieldsRaw instanceof Map<?, ?>) || ((Map<?, ?>) fieldsRaw).isEmpty()) {
            throw new IllegalArgumentException(
                    "fields must be a non-empty object mapping each field name to a redaction mode");
        }

        // The LinkedHashMap keeps the fields in request order when they are passed to
        // maskedFields.
        Map<String, RedactionMode> fieldModes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) fieldsRaw).entrySet()) {
            // String.valueOf turns any JSON value into text first, so a null becomes "null" and a
            // number becomes its digits, and both then go through fromWire like any string.
            String modeWire = String.valueOf(e.getValue());
            RedactionMode mode;
            try {
                mode = RedactionMode.fromWire(modeWire);
            } catch (IllegalArgumentException bad) {
                // Rethrown with the field name so the caller can tell which entry was rejected.
                // The first bad field stops the loop.
                throw new IllegalArgumentException(
                        "field '" + e.getKey() + "' has unknown redaction mode '" + modeWire + "'");
            }
            fieldModes.put(e.getKey(), mode);
        }

        List<String> maskedFields = MaskingRoleBuilder.maskedFields(fieldModes);

        return channel -> {
            XContentBuilder builder = channel.newBuilder();
            builder.startObject();
            // The role name is the key of an object, giving {roleName: {index_permissions:
            // [{index_patterns, allowed_actions, masked_fields}]}, "_note": ...}. The note sits
            // beside the role, not inside it.
            builder.startObject(roleName);
            builder.startArray("index_permissions");
            builder.startObject();
            builder.field("index_patterns", indexPatterns);
            builder.field("allowed_actions", allowedActions);
            builder.field("masked_fields", maskedFields);
            builder.endObject();
            builder.endArray();
            builder.endObject();
            builder.field("_note",
                    "Apply with PUT /_plugins/_security/api/roles/" + roleName
                    + " (the outer role name is the object key). Map non-privileged users to this role "
                    + "and the privileged group to a read role WITHOUT masked_fields so they see the "
                    + "fields in the clear.");
            builder.endObject();
            channel.sendResponse(new BytesRestResponse(RestStatus.OK, builder));
        };
    }
}
