package io.obronor.ingest.content.compliance;

import io.skylite.common.processor.AbstractProcessor;
import io.skylite.common.xcontent.json.JsonXContent;
import io.skylite.compliance.ComplianceEngine;
import io.skylite.compliance.ComplianceResult;
import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.common.bytes.BytesReference;
import io.skylite.core.common.concurrent.ThreadContext;
import io.skylite.core.search.SearchHit;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.pipeline.SearchProcessor;
import io.skylite.core.search.pipeline.SearchResponseProcessor;
import io.skylite.core.security.auth.User;
import io.skylite.core.xcontent.XContentBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import static io.skylite.core.ingest.ConfigurationUtils.newConfigurationException;
import static io.skylite.core.ingest.ConfigurationUtils.readBooleanProperty;
import static io.skylite.core.ingest.ConfigurationUtils.readList;
import static io.skylite.core.ingest.ConfigurationUtils.readOptionalList;

/**
 * The search-side sibling of {@link ComplianceProcessor}. It runs the <i>same</i>
 * {@link ComplianceEngine} over already-indexed documents <b>at read time</b>, so a policy change
 * also applies to documents indexed before the change, without re-indexing.
 *
 * <p>For each hit it re-scans the configured string {@code fields} of {@code _source} and writes a
 * redacted copy into the response. The <b>stored index is never mutated</b> — redaction is
 * applied to the response only.</p>
 *
 * <p>Config:</p>
 * <pre>{@code
 * {
 *   "fields": ["message", "comments"],
 *   "policy": "app-security",                 // resolved live from cluster state, or an inline policy
 *   "exempt_roles": ["audit_reader"],
 *   "exempt_backend_roles": ["compliance"],
 *   "exempt_when_no_identity": false
 * }
 * }</pre>
 *
 * <p><b>Role exemption</b> lets a small privileged set see unredacted values. An empty
 * {@code exempt_roles} redacts for everyone. The roles/backend-roles are matched against the
 * authenticated {@link User} carried in the {@link ThreadContext};
 * {@code exempt_when_no_identity} governs a request with no {@code _opendistro_security_user_info}
 * (default {@code false} = redact).</p>
 */
public class ComplianceRedactResponseProcessor extends AbstractProcessor implements SearchResponseProcessor {

    /**
     * Type name under which this search response processor is registered.
     */
    public static final String TYPE = "compliance_redact";

    private final List<String> fields;
    private final ComplianceProcessor.PolicySource policySource;
    private final Set<String> exemptRoles;
    private final Set<String> exemptBackendRoles;
    private final boolean exemptWhenNoIdentity;
    private final ThreadContext threadContext;
    private final ComplianceEngine engine = new ComplianceEngine();

    ComplianceRedactResponseProcessor(
        final String tag,
        final String description,
        final boolean ignoreFailure,
        final List<String> fields,
        final ComplianceProcessor.PolicySource policySource,
        final Set<String> exemptRoles,
        final Set<String> exemptBackendRoles,
        final boolean exemptWhenNoIdentity,
        final ThreadContext threadContext
    ) {
        super(tag, description, ignoreFailure);
        this.fields = List.copyOf(fields);
        this.policySource = policySource;
        // Immutable copies; Set.copyOf rejects null elements.
        this.exemptRoles = Set.copyOf(exemptRoles);
        this.exemptBackendRoles = Set.copyOf(exemptBackendRoles);
        this.exemptWhenNoIdentity = exemptWhenNoIdentity;
        this.threadContext = threadContext;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public SearchResponse processResponse(final SearchRequest request, final SearchResponse response) throws Exception {
        // Exemption is checked first, so exempt callers never resolve the policy. A missing named
        // policy cannot fail their searches.
        if (isExempt()) {
            return response;
        }
        SearchHit[] hits = response.getHits().getHits();
        // An empty result returns before resolving the policy.
        if (hits.length == 0) {
            return response;
        }
        // Resolved once per response and applied to every hit.
        ComplianceProcessor.Resolved resolved = policySource.resolve();
        for (SearchHit hit : hits) {
            Map<String, Object> source = hit.getSourceAsMap();
            // Hits returned without _source have nothing to redact.
            if (source == null) {
                continue;
            }
            boolean changed = false;
            for (String field : fields) {
                // Only top-level keys are looked up, so a dotted name matches a literal key, not a
                // nested object. Non-string values are left unchanged.
                Object value = source.get(field);
                if (value instanceof String text) {
                    ComplianceResult result = engine.scan(text, resolved.policy());
                    if (result.hasDetections()) {
                        source.put(field, result.text());
                        changed = true;
                    }
                }
            }
            // Only hits whose fields changed are re-serialized; the rest keep their original
            // source bytes. Re-serialized hits are always JSON.
            if (changed) {
                XContentBuilder builder = XContentBuilder.builder(JsonXContent.jsonXContent);
                builder.map(source);
                // Replaces the source in the response only; the indexed document is untouched.
                hit.sourceRef(BytesReference.bytes(builder));
            }
        }
        return response;
    }

    /**
     * True when the authenticated caller holds an exempt role/backend-role. Reads the
     * {@code _opendistro_security_user_info} thread-context transient. No user info →
     * {@link #exemptWhenNoIdentity} decides.
     */
    private boolean isExempt() {
        String userInfo = threadContext.getTransient("_opendistro_security_user_info");
        User user = User.parse(userInfo);
        // With no parsable user, exempt_when_no_identity decides the outcome, and its default is
        // to redact.
        if (user == null) {
            return exemptWhenNoIdentity;
        }
        // A match in either roles or backend roles is enough; empty sets exempt nobody.
        for (String role : user.getRoles()) {
            if (exemptRoles.contains(role)) {
                return true;
            }
        }
        for (String backendRole : user.getBackendRoles()) {
            if (exemptBackendRoles.contains(backendRole)) {
                return true;
            }
        }
        return false;
    }

    public static final class Factory implements SearchProcessor.Factory<SearchResponseProcessor> {

        private final ComplianceProcessor.Factory policyFactory;
        private final ThreadContext threadContext;

        public Factory(final Supplier<ClusterState> clusterState, final ThreadContext threadContext) {
            // Reuses the ingest factory so policy keys, defaults and errors match the compliance
            // processor. As a result, those errors carry the compliance type name.
            this.policyFactory = new ComplianceProcessor.Factory(clusterState);
            this.threadContext = threadContext;
        }

        @Override
        public ComplianceRedactResponseProcessor create(
            final Map<String, SearchProcessor.Factory<SearchResponseProcessor>> processorFactories,
            final String tag,
            final String description,
            final boolean ignoreFailure,
            final Map<String, Object> config,
            final SearchProcessor.PipelineContext pipelineContext
        ) {
            List<String> fields = readList(TYPE, tag, config, "fields");
            if (fields.isEmpty()) {
                throw newConfigurationException(TYPE, tag, "fields", "requires at least one field to redact");
            }
            Set<String> exemptRoles = toSet(readOptionalList(TYPE, tag, config, "exempt_roles"));
            Set<String> exemptBackendRoles = toSet(readOptionalList(TYPE, tag, config, "exempt_backend_roles"));
            boolean exemptWhenNoIdentity = readBooleanProperty(TYPE, tag, config, "exempt_when_no_identity", false);

            ComplianceProcessor.PolicySource policySource = policyFactory.buildPolicySource(tag, config);
            return new ComplianceRedactResponseProcessor(
                tag,
                description,
                ignoreFailure,
                fields,
                policySource,
                exemptRoles,
                exemptBackendRoles,
                exemptWhenNoIdentity,
                threadContext
            );
        }

        private static Set<String> toSet(final List<String> list) {
            // An absent list means no one is exempt through that kind of role.
            return list == null ? Set.of() : new HashSet<>(list);
        }
    }
}
