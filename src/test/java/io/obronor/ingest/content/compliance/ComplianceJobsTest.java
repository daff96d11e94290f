package io.obronor.ingest.content.compliance;

import io.obronor.ingest.content.NodeTestCase;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The compliance routes, processors and tools, each run from the node on input made here. */
class ComplianceJobsTest extends NodeTestCase {

    private static final String EMAIL = "ann@example.com";
    private static final String SSN = "123-45-6789";

    /** Walks a parsed JSON body by map keys and list indexes. */
    @SuppressWarnings("unchecked")
    private static <T> T at(Object node, Object... path) {
        for (Object step : path) {
            node = step instanceof Integer i ? ((List<Object>) node).get(i) : ((Map<String, Object>) node).get(step);
        }
        return (T) node;
    }

    /** Runs one document through an inline pipeline holding the processors; gives the simulated result of that doc. */
    private static Map<String, Object> simulate(Map<String, Object> source, Object... processors) throws Exception {
        Reply r = call("POST", "/_ingest/pipeline/_simulate",
            Map.of("pipeline", Map.of("processors", List.of(processors)), "docs", List.of(Map.of("_source", source))));
        assertEquals(200, r.status(), r.body().toString());
        return at(r.body(), "docs", 0);
    }

    @Test
    void presidioConvertGivesDetectorsThatAComplianceProcessorAccepts() throws Exception {
        Map<String, Object> presidio = Map.of("recognizers", List.of(
            Map.of("name", "employee_id", "supported_entity", "EMPLOYEE_ID",
                "patterns", List.of(Map.of("name", "emp", "regex", "EMP-\\d{6}", "score", 0.9))),
            Map.of("name", "project", "supported_entity", "PROJECT", "deny_list", List.of("Project Falcon")),
            Map.of("name", "person_ner", "supported_entity", "PERSON")));
        Reply converted = call("POST", "/_plugins/_compliance/_convert/presidio?mode=tag", presidio);
        assertEquals(200, converted.status(), converted.body().toString());
        assertEquals(List.of("person_ner"), converted.body().get("skipped"));

        Map<String, Object> doc = simulate(Map.of("message", "EMP-123456 works on project falcon"),
            Map.of("compliance", Map.of("fields", List.of("message"), "detectors", converted.body().get("detectors"))));
        assertEquals("[EMPLOYEE_ID] works on [PROJECT]", at(doc, "doc", "_source", "message"));
        assertEquals(Map.of("employee_id", 1, "project", 1), at(doc, "doc", "_source", "_compliance", "counts"));

        assertEquals(400, call("POST", "/_plugins/_compliance/_convert/presidio?mode=shred", presidio).status());
        assertEquals(400, call("POST", "/_plugins/_compliance/_convert/presidio", Map.of("recognizers", "none")).status());
    }

    @Test
    void maskingRoleRouteBuildsARole() throws Exception {
        Reply role = call("POST", "/_plugins/_compliance/_masking_role", Map.of("role_name", "pii_reader",
            "index_patterns", List.of("logs-*"), "fields", Map.of("ssn", "mask")));
        assertEquals(200, role.status(), role.body().toString());
        Map<String, Object> permission = at(role.body(), "pii_reader", "index_permissions", 0);
        assertEquals(List.of("logs-*"), permission.get("index_patterns"));
        assertEquals(List.of("read"), permission.get("allowed_actions"));
        assertEquals(List.of("ssn::/./::*"), permission.get("masked_fields"));

        assertEquals(400, call("POST", "/_plugins/_compliance/_masking_role",
            Map.of("index_patterns", List.of("logs-*"), "fields", Map.of("ssn", "shred"))).status());
        assertEquals(400, call("POST", "/_plugins/_compliance/_masking_role", Map.of("fields", Map.of("ssn", "mask"))).status());
    }

    @Test
    void catalogsListAndLookUpAndAnswer404ForAnUnknownId() throws Exception {
        for (String[] c : new String[][] {
            {"frameworks", "frameworks", "pci_dss_v4"}, {"presets", "presets", "healthcare_phi"}, {"governance", "governance", "audit_first"}}) {
            String base = "/_plugins/_compliance/" + c[0];
            List<Map<String, Object>> all = at(call("GET", base, null).body(), c[1]);
            assertTrue(all.size() > 1, c[0]);
            List<Map<String, Object>> one = at(call("GET", base + "/" + c[2], null).body(), c[1]);
            assertEquals(1, one.size());
            assertEquals(c[2], one.get(0).get("id"));
            assertEquals(404, call("GET", base + "/no_such_id", null).status(), c[0]);
        }
        List<Map<String, Object>> finance = at(call("GET", "/_plugins/_compliance/presets?industry=finance", null).body(), "presets");
        assertEquals(List.of("payments_pan", "banking_eu"), finance.stream().map(p -> p.get("id")).toList());
        assertEquals(List.of(), call("GET", "/_plugins/_compliance/presets?industry=mining", null).body().get("presets"));
    }

    @Test
    void policyIsPutListedReadUsedByNameOnIngestAndSearchThenDeleted() throws Exception {
        String base = "/_plugins/_compliance/policies/";
        Map<String, Object> policy = Map.of("profile", "pii_basic", "overrides", Map.of("email", "tag"));
        assertEquals(200, call("PUT", base + "jobs_policy", policy).status());
        assertEquals(400, call("PUT", base + "bad_policy", Map.of("profile", "no_such_profile")).status());
        assertTrue(((Map<?, ?>) call("GET", "/_plugins/_compliance/policies", null).body().get("policies")).containsKey("jobs_policy"));
        assertEquals("pii_basic", at(call("GET", base + "jobs_policy", null).body(), "policies", "jobs_policy", "profile"));

        // Ingest by name: the stored policy redacts while indexing.
        assertEquals(200, call("PUT", "/_ingest/pipeline/by_policy",
            Map.of("processors", List.of(Map.of("compliance", Map.of("fields", List.of("message"), "policy", "jobs_policy"))))).status());
        assertEquals(201, call("PUT", "/policy_ingest/_doc/1?pipeline=by_policy", Map.of("message", "mail " + EMAIL)).status());
        assertEquals("mail [EMAIL]", at(call("GET", "/policy_ingest/_doc/1", null).body(), "_source", "message"));

        // Search by name: a raw document comes back redacted; the stored one is untouched.
        assertEquals(201, call("PUT", "/policy_read/_doc/1", Map.of("message", "ssn " + SSN, "other", SSN)).status());
        assertEquals(200, call("PUT", "/_search/pipeline/redact_by_policy", Map.of("response_processors",
            List.of(Map.of("compliance_redact", Map.of("fields", List.of("message"), "policy", "jobs_policy"))))).status());
        Map<String, Object> hit = at(call("POST", "/policy_read/_search?search_pipeline=redact_by_policy", Map.of()).body(),
            "hits", "hits", 0, "_source");
        assertEquals(Map.of("message", "ssn ***********", "other", SSN), hit);
        assertEquals("ssn " + SSN, at(call("GET", "/policy_read/_doc/1", null).body(), "_source", "message"));

        // An edit to the stored policy takes effect in the existing pipeline.
        assertEquals(200, call("PUT", base + "jobs_policy", Map.of("profile", "pii_basic", "overrides", Map.of("email", "redact"))).status());
        assertEquals(201, call("PUT", "/policy_ingest/_doc/2?pipeline=by_policy", Map.of("message", "mail " + EMAIL)).status());
        assertEquals("mail [REDACTED]", at(call("GET", "/policy_ingest/_doc/2", null).body(), "_source", "message"));

        assertEquals(true, call("DELETE", base + "jobs_policy", null).body().get("acknowledged"));
        assertEquals(404, call("GET", base + "jobs_policy", null).status());
        assertEquals(404, call("DELETE", base + "jobs_policy", null).status());
        // With its policy gone the pipeline refuses the document instead of indexing it unscanned.
        assertFalse(call("PUT", "/policy_ingest/_doc/3?pipeline=by_policy", Map.of("message", EMAIL)).status() < 300);
    }

    @Test
    void namedPolicyRefusesInlineKeysOnBothProcessors() throws Exception {
        Map<String, Object> config = Map.of("fields", List.of("message"), "policy", "any", "profile", "gdpr");
        for (Reply refused : List.of(
            call("PUT", "/_ingest/pipeline/mixed", Map.of("processors", List.of(Map.of("compliance", config)))),
            call("PUT", "/_search/pipeline/mixed", Map.of("response_processors", List.of(Map.of("compliance_redact", config)))))) {
            assertEquals(400, refused.status());
            assertEquals("[policy] 'profile' cannot be combined with a named 'policy'", at(refused.body(), "error", "reason"));
        }
    }

    @Test
    void complianceProcessorRedactsSeveralKindsWritesCountsAndNeedsFields() throws Exception {
        Map<String, Object> compliance = Map.of("compliance", Map.of("fields", List.of("message", "note", "absent"), "profile", "pii_basic"));
        Map<String, Object> source = at(simulate(Map.of("message", "mail " + EMAIL + " ssn " + SSN, "note", "cc " + EMAIL), compliance),
            "doc", "_source");
        assertEquals("mail " + "*".repeat(EMAIL.length()) + " ssn " + "*".repeat(SSN.length()), source.get("message"));
        assertEquals(Map.of("profile", "pii_basic", "total", 3, "redacted", true, "counts", Map.of("email", 2, "us_ssn", 1)),
            source.get("_compliance"));

        Map<String, Object> clean = at(simulate(Map.of("message", "nothing here"), compliance), "doc", "_source");
        assertEquals(Map.of("profile", "pii_basic", "total", 0, "redacted", false, "counts", Map.of()), clean.get("_compliance"));

        assertEquals(400, call("PUT", "/_ingest/pipeline/no_fields",
            Map.of("processors", List.of(Map.of("compliance", Map.of("profile", "pii_basic"))))).status());
    }

    @Test
    void complianceRedactLeavesResultsAloneWhenNoIdentityIsExempt() throws Exception {
        assertEquals(201, call("PUT", "/redact_exempt/_doc/1", Map.of("message", "ssn " + SSN)).status());
        assertEquals(200, call("PUT", "/_search/pipeline/redact_exempt", Map.of("response_processors", List.of(Map.of("compliance_redact",
            Map.of("fields", List.of("message"), "profile", "pii_basic", "exempt_when_no_identity", true))))).status());
        assertEquals("ssn " + SSN, at(call("POST", "/redact_exempt/_search?search_pipeline=redact_exempt", Map.of()).body(),
            "hits", "hits", 0, "_source", "message"));
    }

    @Test
    void toolsAnswerThroughTheToolRoute() throws Exception {
        String checked = at(call("POST", "/_plugins/_ml/tools/_execute/CheckCompliance",
            Map.of("parameters", Map.of("content", "write to " + EMAIL, "profile", "GDPR", "redact", "true"))).body(), "result");
        assertTrue(checked.startsWith("1 piece of sensitive data were detected under the gdpr profile, which would hash"), checked);
        assertTrue(checked.contains("- EMAIL at 9-24") && checked.contains(EMAIL) == false, checked);
        String unknown = at(call("POST", "/_plugins/_ml/tools/_execute/CheckCompliance",
            Map.of("parameters", Map.of("content", EMAIL, "profile", "nope"))).body(), "result");
        assertTrue(unknown.startsWith("There is no compliance profile called [nope]"), unknown);

        assertEquals(200, call("PUT", "/_plugins/_compliance/policies/release_policy", Map.of("profile", "hipaa")).status());
        String withheld = at(call("POST", "/_plugins/_ml/tools/_execute/CheckDissemination",
            Map.of("parameters", Map.of("content", "patient MRN: 12345678, ssn " + SSN, "policy", "release_policy"))).body(), "result");
        assertTrue(withheld.contains("should not be shared or released") && withheld.contains("MEDICAL_RECORD (health): 1"), withheld);
        assertFalse(withheld.contains(SSN), withheld);
        String passed = at(call("POST", "/_plugins/_ml/tools/_execute/CheckDissemination",
            Map.of("parameters", Map.of("content", "the weather is fine", "policy", "release_policy"))).body(), "result");
        assertTrue(passed.contains("gives no reason to withhold it"), passed);
        String missing = at(call("POST", "/_plugins/_ml/tools/_execute/CheckDissemination",
            Map.of("parameters", Map.of("content", EMAIL, "policy", "no_such_policy"))).body(), "result");
        assertTrue(missing.startsWith("Could not read the compliance policy [no_such_policy]"), missing);
        assertEquals(400, call("POST", "/_plugins/_ml/tools/_execute/CheckDissemination",
            Map.of("parameters", Map.of("content", EMAIL))).status());
    }
}
