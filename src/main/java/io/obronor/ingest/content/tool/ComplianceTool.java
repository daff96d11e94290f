/*
 * Scans a text parameter with a compliance engine under a named profile and answers the agent with
 * a plain-text report of the detected kinds, counts and character offsets, plus the redacted text
 * when asked. The agent runtime gets instances through the singleton Factory, which also supplies
 * the default description and an input schema for content, profile and redact. run resolves the
 * profile first, then scans, then builds the report with describe. An unknown profile is answered
 * as an ordinary response, while an exception from scanning or describing goes to onFailure. Each
 * instance owns one engine, reused by all of its runs.
 */
package io.obronor.ingest.content.tool;

import io.skylite.common.action.ActionListener;
import io.skylite.compliance.ComplianceEngine;
import io.skylite.compliance.CompliancePolicy;
import io.skylite.compliance.ComplianceProfile;
import io.skylite.compliance.ComplianceResult;
import io.skylite.compliance.Detection;
import io.skylite.compliance.SensitiveType;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.engine.tools.ToolAnnotation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Tells an agent what sensitive data is in a piece of text and what a given
 * compliance regime would do about it.
 *
 * <p>An agent hands this a string and gets back a description. Everything this
 * returns is a statement about what the detectors matched, not a ruling on
 * whether the content may be used, and the output is worded accordingly: "it
 * found nothing" is not the same sentence as "this is safe".
 *
 * <p>The matched values themselves are never returned, only a type, a count and
 * where it was. The redacted text is returned only when {@code redact} is set.
 */
@ToolAnnotation(ComplianceTool.TYPE)
public class ComplianceTool implements Tool {

    public static final String NAME = "CheckCompliance";
    public static final String TYPE = "ComplianceTool";
    public static final String VERSION = "v1.0";

    /**
     * These keys are shared by run and the Factory schema, so renaming one here changes both what
     * the agent is told to send and what run reads.
     */
    public static final String CONTENT_PARAM = "content";
    public static final String PROFILE_PARAM = "profile";
    public static final String REDACT_PARAM = "redact";

    /** Profile used when none is named. */
    static final String DEFAULT_PROFILE = "pii_basic";

    /** The description the model reads when choosing whether to call this tool. */
    private static final String DEFAULT_DESCRIPTION =
        "Use this tool to find out what is sensitive in a piece of text and what a "
            + "compliance regime would do about it. Give it the content and a profile "
            + "— pii_basic, gdpr, ccpa, hipaa, pci_dss, soc2 or fedramp — and it "
            + "reports which kinds of sensitive data were detected, how many of each, "
            + "and how that profile would redact them; optionally it returns the "
            + "redacted text. It never returns the sensitive values themselves. Use it "
            + "before quoting, summarising or forwarding content you are unsure about. "
            + "It reports findings; it does not decide whether something is permitted. "
            + "Do not use it to decide whether a document may be shared, exported or "
            + "released, and do not use it to check imagery — it reads text only.";

    /**
     * Start at the defaults and change only through the setters.
     */
    private String name = NAME;
    private String description = DEFAULT_DESCRIPTION;
    /**
     * Stays null until setAttributes is called.
     */
    private Map<String, Object> attributes;

    /**
     * Built once per tool instance and used by every run on it.
     */
    private final ComplianceEngine engine = new ComplianceEngine();

    /**
     * Package-private: instances come from Factory.create.
     */
    ComplianceTool() {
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
        // Only content is checked here; a bad profile is caught in run and a bad redact value just
        // reads as false.
        return parameters != null && parameters.get(CONTENT_PARAM) != null
            && parameters.get(CONTENT_PARAM).isBlank() == false;
    }

    @Override
    public <T> void run(Map<String, String> parameters, ActionListener<T> listener) {
        // Not re-checked for null or blank; run relies on validate having passed.
        String content = parameters.get(CONTENT_PARAM);

        // An unknown profile is reported back, so the agent can tell "nothing found"
        // from "nothing was checked".
        ComplianceProfile profile;
        // Kept apart from the scan's try block so that an IllegalArgumentException from an unknown
        // name becomes a readable answer rather than a failure.
        try {
            profile = profile(parameters.get(PROFILE_PARAM));
        } catch (IllegalArgumentException e) {
            // Unchecked cast: the listener is handed a String whatever T is.
            listener.onResponse((T) ("There is no compliance profile called ["
                + parameters.get(PROFILE_PARAM) + "]. Nothing was checked. The profiles are: "
                + profiles() + "."));
            return;
        }

        try {
            // A fresh policy is built from the profile on each call.
            ComplianceResult result = engine.scan(content, CompliancePolicy.forProfile(profile).build());
            // Exceptions thrown while describing are also routed to onFailure by the catch below.
            listener.onResponse((T) describe(result, profile, redact(parameters)));
        } catch (Exception e) {
            listener.onFailure(e);
        }
    }

    /**
     * Resolves the named profile, or {@link #DEFAULT_PROFILE} when none is named.
     * An unknown name fails rather than scanning for nothing.
     */
    static ComplianceProfile profile(String named) {
        // For example, "  GDPR " becomes "gdpr", and null or "   " becomes "pii_basic".
        // Locale.ROOT keeps the lowercasing independent of the JVM's default locale.
        String wanted = named == null || named.isBlank()
            ? DEFAULT_PROFILE
            : named.trim().toLowerCase(Locale.ROOT);
        return ComplianceProfile.fromWire(wanted);
    }

    /** Returns the kinds and the locations, never the values. */
    String describe(ComplianceResult result, ComplianceProfile profile, boolean redact) {
        StringBuilder answer = new StringBuilder();

        // Returns early, so the redact flag has no effect when nothing was detected.
        if (result.hasDetections() == false) {
            return answer.append("Under the ").append(profile.toWire())
                .append(" profile, its detectors found nothing sensitive in this content.")
                .append(" That is not the same as the content being safe: detectors match patterns, and")
                .append(" anything they do not have a pattern for is invisible to them.\n")
                .toString();
        }

        // With a total of 3 this opens "3 pieces of sensitive data were detected under the …",
        // followed by the profile's default mode name in lowercase.
        answer.append(result.total()).append(result.total() == 1 ? " piece" : " pieces")
            .append(" of sensitive data were detected under the ").append(profile.toWire())
            .append(" profile, which would ").append(profile.defaultMode().name().toLowerCase(Locale.ROOT))
            .append(" them.\n");

        answer.append("\nWhat was found, by kind:\n");
        // One line per kind, in whatever order counts() iterates.
        for (Map.Entry<SensitiveType, Integer> kind : result.counts().entrySet()) {
            answer.append("- ").append(kind.getKey().name()).append(" (")
                .append(kind.getKey().category()).append("): ").append(kind.getValue())
                .append(kind.getValue() == 1 ? " occurrence" : " occurrences").append('\n');
        }

        answer.append("\nWhere, as character offsets (the values themselves are deliberately not returned):\n");
        // One line per detection, giving only its type and its start-end offsets.
        for (Detection detection : result.detections()) {
            answer.append("- ").append(detection.type().name()).append(" at ")
                .append(detection.start()).append('-').append(detection.end()).append('\n');
        }

        if (redact) {
            // Appends the text held by the scan result, which is included only on request.
            answer.append("\nThe content with that profile applied:\n").append(result.text()).append('\n');
        }

        answer.append("\nThis reports what the detectors matched. It is not a ruling on whether the content")
            .append(" may be used; that belongs to the policy the cluster enforces.\n");

        return answer.toString();
    }

    private static boolean redact(Map<String, String> parameters) {
        // Boolean.parseBoolean is true only for "true" in any case, with no trimming, so " true",
        // "yes" or "1" read as false, as does an absent key.
        return Boolean.parseBoolean(parameters.getOrDefault(REDACT_PARAM, "false"));
    }

    /**
     * Joins the wire names with ", " in enum declaration order; used both in the unknown-profile
     * answer and in the schema.
     */
    static String profiles() {
        StringBuilder names = new StringBuilder();
        for (ComplianceProfile profile : ComplianceProfile.values()) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(profile.toWire());
        }
        return names.toString();
    }

    /** Factory for {@link ComplianceTool}. */
    public static class Factory implements Tool.Factory<ComplianceTool> {

        /**
         * Created lazily by getInstance and then shared.
         */
        private static ComplianceTool.Factory INSTANCE;

        public static ComplianceTool.Factory getInstance() {
            // Fast path without locking once the instance exists.
            if (INSTANCE != null) {
                return INSTANCE;
            }
            // Locks on the outer class and re-checks, so concurrent first calls still create only
            // one Factory.
            synchronized (ComplianceTool.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ComplianceTool.Factory();
                }
                return INSTANCE;
            }
        }

        @Override
        public ComplianceTool create(Map<String, Object> params) {
            // The params are ignored; each call yields a new tool with its own engine and default
            // name and description.
            return new ComplianceTool();
        }

        @Override
        public String getDefaultDescription() {
            return DEFAULT_DESCRIPTION;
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
        public Map<String, Object> getDefaultAttributes() {
            Map<String, Object> properties = new LinkedHashMap<>();
            properties.put(CONTENT_PARAM, Map.of("type", "string", "description", "the text to examine"));
            properties.put(PROFILE_PARAM,
                Map.of("type", "string", "description", "the regime: " + profiles()));
            // Typed as a string because run parses it with Boolean.parseBoolean.
            properties.put(REDACT_PARAM,
                Map.of("type", "string", "description", "true to also return the redacted text"));

            Map<String, Object> schema = new LinkedHashMap<>();
            // Only content is required; profile falls back to pii_basic and redact to false.
            schema.put("input_schema", Map.of(
                "type", "object",
                "properties", properties,
                "required", List.of(CONTENT_PARAM)
            ));
            schema.put("strict", false);
            return schema;
        }
    }
}
