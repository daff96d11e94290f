package io.obronor.ingest.content.tool;

import io.obronor.ingest.content.compliance.GetCompliancePolicyAction;
import io.obronor.ingest.content.compliance.GetCompliancePolicyRequest;
import io.obronor.ingest.content.compliance.GetCompliancePolicyResponse;
import io.skylite.common.action.ActionListener;
import io.skylite.common.xcontent.XContentFactory;
import io.skylite.compliance.ComplianceEngine;
import io.skylite.compliance.CompliancePolicyDefinition;
import io.skylite.compliance.ComplianceResult;
import io.skylite.compliance.SensitiveType;
import io.skylite.core.client.Client;
import io.skylite.core.xcontent.LoggingDeprecationHandler;
import io.skylite.core.xcontent.MediaTypeRegistry;
import io.skylite.core.xcontent.NamedXContentRegistry;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentParser;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.engine.tools.ToolAnnotation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers whether a piece of text may be shared or released under a named compliance policy
 * stored in the cluster.
 *
 * <p>The tool fetches the policy through the get-policy action and scans the text with it. If the
 * policy's detectors find anything, the answer is that the content should not go out as it stands,
 * with the kinds and counts that are the reason. If they find nothing, the answer is only that the
 * policy gives no reason to withhold it, which is not a clearance. A policy that cannot be read is
 * reported as text, and nothing is checked.
 *
 * <p>The matched values themselves are never returned.
 */
@ToolAnnotation(DisseminationTool.TYPE)
public class DisseminationTool implements Tool {

    public static final String NAME = "CheckDissemination";
    public static final String TYPE = "DisseminationTool";
    public static final String VERSION = "v1.0";
    public static final String CONTENT_PARAM = "content";
    public static final String POLICY_PARAM = "policy";

    private static final String DEFAULT_DESCRIPTION =
        "Use this tool to find out whether a piece of text may be shared, exported or released "
            + "under a compliance policy stored in this cluster. Give it the content and the "
            + "policy's name; it scans the content with that policy and says whether the policy "
            + "gives a reason to withhold it, and which kinds of data are that reason. It never "
            + "returns the sensitive values themselves. It can only speak for what the policy's "
            + "detectors see, so a pass is not a clearance. Do not use it to find out what a "
            + "built-in profile would detect, which is CheckCompliance, and do not use it to "
            + "check imagery — it reads text only.";

    private String name = NAME;
    private String description = DEFAULT_DESCRIPTION;
    private Map<String, Object> attributes;
    private final Client client;
    private final ComplianceEngine engine = new ComplianceEngine();

    DisseminationTool(Client client) {
        this.client = client;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    @Override
    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    @Override
    public boolean validate(Map<String, String> parameters) {
        // Both are required: there is no default policy to answer for.
        return parameters != null
            && parameters.get(CONTENT_PARAM) != null && parameters.get(CONTENT_PARAM).isBlank() == false
            && parameters.get(POLICY_PARAM) != null && parameters.get(POLICY_PARAM).isBlank() == false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void run(Map<String, String> parameters, ActionListener<T> listener) {
        String content = parameters.get(CONTENT_PARAM);
        String policy = parameters.get(POLICY_PARAM).trim();
        client.execute(
            GetCompliancePolicyAction.INSTANCE,
            new GetCompliancePolicyRequest(policy),
            ActionListener.wrap(
                response -> {
                    try {
                        ComplianceResult result = engine.scan(content, definition(response).toPolicy());
                        listener.onResponse((T) describe(result, policy));
                    } catch (Exception e) {
                        listener.onFailure(e);
                    }
                },
                // A missing policy, or any failure to read it, is an answer the agent can act on.
                failure -> listener.onResponse((T) ("Could not read the compliance policy [" + policy + "]: "
                    + failure.getMessage() + ". Nothing was checked, so this says nothing about whether the"
                    + " content may be shared or released."))
            )
        );
    }

    /** The definition in a named get's response, read back the way REST callers see it. */
    static CompliancePolicyDefinition definition(GetCompliancePolicyResponse response) throws Exception {
        XContentBuilder builder = XContentFactory.jsonBuilder();
        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
        try (
            XContentParser parser = MediaTypeRegistry.JSON.xContent()
                .createParser(NamedXContentRegistry.EMPTY, LoggingDeprecationHandler.INSTANCE, builder.toString())
        ) {
            // {"policies":{"<name>":{...}}}: a named get holds the one policy asked for, so five
            // tokens in the parser stands on that policy's object.
            for (int i = 0; i < 5; i++) {
                parser.nextToken();
            }
            return CompliancePolicyDefinition.fromXContent(parser);
        }
    }

    /** Returns the kinds and counts behind the answer, never the values. */
    String describe(ComplianceResult result, String policy) {
        StringBuilder answer = new StringBuilder("Under the compliance policy [").append(policy).append("] stored in this cluster, ");
        if (result.hasDetections() == false) {
            return answer.append("its detectors found nothing in this content, so the policy gives no reason to withhold it.")
                .append(" That is not a clearance to share or release it: detectors match patterns, anything they")
                .append(" have no pattern for is invisible to them, and obligations the policy does not encode are not checked.\n")
                .toString();
        }
        answer.append("this content should not be shared or released as it stands: the policy's detectors found ")
            .append(result.total()).append(result.total() == 1 ? " piece" : " pieces")
            .append(" of data the policy covers.\n");
        answer.append("\nThe reason, by kind:\n");
        for (Map.Entry<SensitiveType, Integer> kind : result.counts().entrySet()) {
            answer.append("- ").append(kind.getKey().name()).append(" (")
                .append(kind.getKey().category()).append("): ").append(kind.getValue())
                .append(kind.getValue() == 1 ? " occurrence" : " occurrences").append('\n');
        }
        answer.append("\nReleasing it would need the policy applied first, or a decision from whoever owns the policy.")
            .append(" This rests on what the detectors matched.\n");
        return answer.toString();
    }

    public static class Factory implements Tool.Factory<DisseminationTool> {

        private Client client;
        private static Factory INSTANCE;

        public static Factory getInstance() {
            if (INSTANCE != null) {
                return INSTANCE;
            }
            synchronized (DisseminationTool.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Factory();
                }
                return INSTANCE;
            }
        }

        /**
         * init must run before create; until then create builds tools whose client is null.
         */
        public void init(Client client) {
            this.client = client;
        }

        @Override
        public DisseminationTool create(Map<String, Object> params) {
            return new DisseminationTool(client);
        }

        @Override
        public String getDefaultType() {
            return TYPE;
        }

        @Override
        public String getDefaultVersion() {
            return VERSION;
        }

        @Override
        public String getDefaultDescription() {
            return DEFAULT_DESCRIPTION;
        }

        @Override
        public Map<String, Object> getDefaultAttributes() {
            Map<String, Object> properties = new LinkedHashMap<>();
            properties.put(CONTENT_PARAM, Map.of("type", "string", "description", "the text that would be shared or released"));
            properties.put(POLICY_PARAM, Map.of("type", "string", "description", "the name of the compliance policy stored in the cluster"));
            Map<String, Object> schema = new LinkedHashMap<>();
            schema.put("input_schema", Map.of("type", "object", "properties", properties, "required", List.of(CONTENT_PARAM, POLICY_PARAM)));
            schema.put("strict", false);
            return schema;
        }
    }
}
